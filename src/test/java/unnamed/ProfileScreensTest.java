package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

/**
 * The profile screens, driven through the commands a person uses: "Profiles and free chat" (ProfilesMenu),
 * "My Profiles" (ContentScreen, CategoryScreen, ProfileForm, AvatarForm, the file browser), a profile met
 * ("Pleexers met": ProfileEditor, ProfileForm read-only, HistoryScreen, AbuseReport) and Preferences.
 */
public class ProfileScreensTest {

	private AppContext2 app;

	@Before
	public void setUp() throws Exception {
		// The emulator comes up before any RecordStore is touched, since the stores below are
		// deleted and reopened through it.
		Midp.init();
		// Every test starts with empty RMS stores, so no profile, point or setting carries over
		// from the test before.
		ProfileStore.deleteAllStores();
		restart();
		AlertDispatcher.getInstance().init(); // the phone's Bluetooth services, as the MIDlet starts them
		MainCanvas2.show(Midp.display, app.screens.getScreen((byte) 28));
	}

	/** A fresh application over what RMS holds, as after a restart of the phone. */
	private void restart() throws Exception {
		ProfileStore.reset();
		// This static field outlives the context, so it is cleared here; otherwise a folder chosen
		// before the restart would still be offered after it.
		Field folder = AppContext2.class.getDeclaredField("downloadFolder"); // the folder last chosen in the browser
		folder.setAccessible(true);
		folder.set(null, "");
		// Without dropping the instance, getInstance would hand back the context from before the
		// restart with its screens and stores in memory.
		AppContext2.instance = null;
		app = AppContext2.getInstance();
		app.setDisplay(Midp.display);
		// A new stack, so no screen built before the restart is reused with its old contents.
		app.screens = new DisplayStack(Midp.display);
		app.initConnection();
		app.openConnection();
		// The phone's own account is 1; metProfile switches to another author and then back to 1.
		app.getConnection().getPleexIdStore().setRecordId(1);
		app.getConnection().getPleexIdStore().setEmail("me@example.org");
		// UploadManager is a singleton, so it is torn down before being made again for the new
		// context.
		UploadManager.destroy();
		UploadManager.init(-1, "", AppContext2.getServerUrl());
	}

	/**
	 * Walks up the superclasses because most commands are declared in base screens; the most
	 * derived declaration of a name wins.
	 */
	private static Object field(Object o, String name) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		// Reached only when no class in the chain declares the name, so a renamed field fails here
		// rather than with a null command.
		throw new NoSuchFieldException(name);
	}

	/** presses the screen's command kept in the given private field */
	private static void press(Object screen, String commandField) throws Exception {
		((CommandListener) screen).commandAction((Command) field(screen, commandField), (Displayable) screen);
	}

	/** selects the row of the list showing the given label, on the phone's event thread as a key press does */
	private static void choose(BaseMenu list, String label) throws Exception {
		Field select = BaseMenu.class.getDeclaredField("selectCommand");
		select.setAccessible(true);
		choose(list, label, (Command) select.get(list));
	}

	/** selects the row of the list showing the given label, then gives the list the command */
	private static void choose(final BaseMenu list, String label, final Command select) throws Exception {
		// The first row whose trimmed label matches is taken; later rows with the same label are
		// never reached.
		for (int i = 0; i < list.commandGroup.size(); i++) {
			if (label.equals(list.getLabel(i).trim())) {
				final int row = i;
				// The Runnable runs on the event thread, so a failure there is kept in this array
				// and rethrown on the test's thread.
				final Throwable[] failed = new Throwable[1];
				Midp.callSerially(new Runnable() {
					public void run() {
						try {
							list.setSelected(row, true);
							((CommandListener) list).commandAction(select, list);
						} catch (Throwable e) {
							failed[0] = e;
						}
					}
				});
				// This is read right after callSerially, so it only reports a failure if that call
				// has finished running the Runnable.
				if (failed[0] != null)
					throw new AssertionError(failed[0]);
				return;
			}
		}
		// No matching row is a failure, never a silent no-op.
		throw new AssertionError("no row " + label);
	}

	private Displayable current() {
		return MainCanvas2.getCurrent(Midp.display);
	}

	/** waits for the WaitScreen's thread to show the given class of screen */
	private Displayable waitForScreen(Class type) throws InterruptedException {
		// Polls every 50 ms for up to 10 s; the assertion after the loop names the screen actually
		// shown when the wait runs out.
		long end = System.currentTimeMillis() + 10000;
		while (!type.isInstance(current()) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue("shown: " + current(), type.isInstance(current()));
		return current();
	}

	/** the form's items of the given class, in order */
	private static Vector items(ItemForm form, Class type) {
		Vector v = new Vector();
		for (int i = 0; i < form.getItemCount(); i++)
			if (type.isInstance(form.items.get(i)))
				v.addElement(form.items.get(i));
		return v;
	}

	private static boolean shows(ItemForm form, String text) {
		Vector texts = items(form, TextItem.class);
		for (int i = 0; i < texts.size(); i++)
			if (text.equals(((TextItem) texts.elementAt(i)).getText()))
				return true;
		return false;
	}

	private static TextField idField(ProfileForm form) {
		// The ID is the first text field of the form.
		return (TextField) items(form, TextField.class).elementAt(0);
	}

	private static ChoiceGroup component(ProfileForm form, int field) throws Exception {
		// The index is the position of the field in the category, the ID being 0.
		return (ChoiceGroup) ((Vector) field(form, "components")).elementAt(field);
	}

	/** answers the alert on screen, which must have the given title */
	private Displayable answer(String title, boolean yes) throws Exception {
		Alert alert = (Alert) waitForScreen(Alert.class);
		assertEquals(title, alert.getTitle());
		press(alert, yes ? "positiveCommand" : "negativeCommand");
		return current();
	}

	/** "Profiles and free chat" -> "My Profiles" */
	private Displayable myProfiles() throws Exception {
		ProfilesMenu menu = (ProfilesMenu) app.screens.getScreen((byte) 28);
		MainCanvas2.show(Midp.display, menu);
		choose(menu, "My Profiles");
		return current();
	}

	/** My Profiles, shown, with the focus on the given row */
	private ContentScreen myProfilesAt(int row) throws Exception {
		final ContentScreen mine = (ContentScreen) myProfiles();
		final ChoiceGroup list = (ChoiceGroup) field(mine, "list");
		long end = System.currentTimeMillis() + 10000;
		// The focus stays at -1 until the list has been painted, so keys pressed earlier would be
		// lost.
		while (list.focusIndex == -1 && System.currentTimeMillis() < end)
			Thread.sleep(50); // painted: the list has the focus on its first profile
		// One DOWN key per row, each on the event thread; the assertion below checks that the
		// focus really moved that far.
		for (int i = 0; i < row; i++)
			Midp.callSerially(new Runnable() {
				public void run() {
					mine.keyPressed(mine.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
				}
			});
		assertEquals(row, list.focusIndex);
		return mine;
	}

	/** a profile of the first category ("Meet") with the given ID */
	private Callback profile(String id) {
		// Value 0 is the ID and every other field gets "0", so the profile has as many values as
		// the category has fields.
		SessionInfo category = ProfileRegistry.getInstance().getProfile(0);
		Callback p = new Callback(category.getToken());
		p.addValue(id);
		for (int i = 1; i < category.getCount(); i++)
			p.addValue("0");
		return p;
	}

	/** a profile made on the phone of account author, received over Bluetooth as the app receives one */
	private Callback metProfile(String id, int author) throws Exception {
		ProfileStore store = app.getConnection();
		// Made while the phone claims the author's account, so the serialized profile carries that
		// author rather than account 1.
		store.getPleexIdStore().setRecordId(author);
		Callback theirs = profile(id);
		store.addProfile(theirs);
		byte[] sent = store.serialize(1, new Vector());
		// Taken back out so it does not stay among the phone's own profiles.
		store.removeProfile(theirs);
		store.getPleexIdStore().setRecordId(1);
		store.stampOwner(author);
		// Received as from the author while the phone is account 1 again; exactly one profile must
		// come out.
		Vector got = store.deserialize(sent, author)[0];
		assertEquals(1, got.size());
		return (Callback) got.elementAt(0);
	}

	/** "Pleexers met" -> the profile met */
	private ProfileForm openMet(String id) throws Exception {
		ProfilesMenu menu = (ProfilesMenu) app.screens.getScreen((byte) 28);
		MainCanvas2.show(Midp.display, menu);
		choose(menu, "Pleexers met");
		choose((ProfileEditor) current(), id);
		ProfileForm form = (ProfileForm) current();
		assertEquals("Profile met", form.getTitle());
		return form;
	}

	// the job: My Profiles -> a category -> fill in, avatar, a file joined -> Save; after a restart Open shows it
	@Test
	public void myProfileIsAddedInACategorySavedAndReopened() throws Exception {
		File song = new File(Midp.home, ".microemulator/filesystem/e/song.mp3");
		song.createNewFile();
		myProfiles(); // no profile yet: the categories come first, after a wait screen that may already be gone
		CategoryScreen categories = (CategoryScreen) waitForScreen(CategoryScreen.class);
		assertEquals(ProfileRegistry.getInstance().getProfileCount(), categories.commandGroup.size());
		choose(categories, "Meet");
		ProfileForm form = (ProfileForm) waitForScreen(ProfileForm.class);
		assertEquals("Create a new profile", form.getTitle());
		idField(form).setText("Zed");
		component(form, 1).setSelected(2, true); // I am: a woman
		component(form, 5).setSelected(0, true); // include my email
		press(form, "avatarCommand");
		choose((AvatarForm) current(), "");
		assertSame(form, current());
		assertNotNull(field(form.items.get(4), "icon")); // the avatar, after the ID
		press(form, "joinCommand");
		BackupFileSelectScreen browser = (BackupFileSelectScreen) current();
		// The browser lists folders with a trailing slash; the file was created under filesystem/e
		// above.
		choose(browser, "e/");
		choose(browser, "song.mp3");
		assertSame(form, current());
		assertTrue(shows(form, "song.mp3"));
		press(form, "saveCommand");
		ContentScreen mine = (ContentScreen) waitForScreen(ContentScreen.class);
		assertEquals(1, ((ChoiceGroup) field(mine, "list")).size());

		restart();
		press(myProfilesAt(0), "openCommand");
		ProfileForm reopened = (ProfileForm) waitForScreen(ProfileForm.class);
		assertEquals("Modify Profile", reopened.getTitle());
		assertEquals("Zed", idField(reopened).getText());
		assertTrue(component(reopened, 1).isSelected(2));
		assertTrue(component(reopened, 5).isSelected(0));
		assertNotNull(field(reopened.items.get(4), "icon"));
		assertTrue(shows(reopened, "song.mp3"));
		// The path is kept relative to the file system root, folder and name: "e/song.mp3".
		assertEquals("e/song.mp3", ((Callback) app.getConnection().getUserProfiles().elementAt(0)).getAttachmentPath());
	}

	@Test
	public void profilesNeedBluetooth() throws Exception {
		MainMenuScreen menu = (MainMenuScreen) app.screens.getScreen((byte) 0);
		MainCanvas2.show(Midp.display, menu);
		// With Bluetooth not ready the menu shows an alert and, on Yes, stays on the main menu.
		app.setReady(false);
		choose(menu, "Profiles and free chat");
		assertSame(menu, answer("Bluetooth not activated", true));
		app.setReady(true);
		choose(menu, "Profiles and free chat");
		assertTrue(current() instanceof ProfilesMenu);
	}

	// the ID is the one field a profile cannot do without, and two profiles of a category cannot share it
	@Test
	public void aProfileWithoutItsIdOrWithATakenIdIsNotSaved() throws Exception {
		Callback zed = profile("Zed");
		Field created = Callback.class.getDeclaredField("createdDate");
		created.setAccessible(true);
		created.set(zed, new java.util.Date(0)); // made long ago
		app.getConnection().addProfile(zed);
		press(myProfilesAt(0), "addCommand");
		choose((CategoryScreen) waitForScreen(CategoryScreen.class), "Meet");
		ProfileForm form = (ProfileForm) waitForScreen(ProfileForm.class);
		press(form, "saveCommand");
		// An empty ID brings up "System error" and leaves the form open.
		assertSame(form, answer("System error", true));
		idField(form).setText("Zed");
		press(form, "saveCommand");
		// The taken ID brings up "Warning"; the form stays and nothing is added.
		assertSame(form, answer("Warning", true));
		assertEquals(1, app.getConnection().getUserProfiles().size());
	}

	// a taken ID, then another: saved once, and the profile met that it matches opens
	@Test
	public void aProfileSavedAfterTheTakenIdWarningOpensTheProfileMetItMatches() throws Exception {
		Callback stranger = metProfile("Stranger", 7);
		stranger.getValues().setElementAt("2", 1); // a woman
		stranger.getValues().setElementAt("1", 2); // looking for a man
		Callback zed = profile("Zed");
		Field created = Callback.class.getDeclaredField("createdDate");
		created.setAccessible(true);
		created.set(zed, new java.util.Date(0));
		app.getConnection().addProfile(zed);
		press(myProfilesAt(0), "addCommand");
		choose((CategoryScreen) waitForScreen(CategoryScreen.class), "Meet");
		ProfileForm form = (ProfileForm) waitForScreen(ProfileForm.class);
		idField(form).setText("Zed");
		component(form, 1).setSelected(1, true); // I am: a man
		component(form, 2).setSelected(2, true); // looking for: a woman
		press(form, "saveCommand");
		assertSame(form, answer("Warning", true));
		idField(form).setText("Bob");
		press(form, "saveCommand");
		// The same form object is reused to show the profile met that Bob matches.
		assertSame(form, waitForScreen(ProfileForm.class));
		assertEquals("Profile met", form.getTitle());
		assertEquals("Stranger", idField(form).getText());
		// Bob is the second profile, Zed being added first.
		Callback bob = (Callback) app.getConnection().getUserProfiles().elementAt(1);
		assertEquals("Bob", bob.getFirstValue());
		assertEquals(ProfileRegistry.getInstance().getProfile(0).getCount(), bob.getValues().size());
	}

	// no profile yet: My Profiles has Add, and no Open without a row to open
	@Test
	public void myProfilesWithoutAProfileOffersAdd() throws Exception {
		myProfiles();
		waitForScreen(CategoryScreen.class);
		ContentScreen mine = (ContentScreen) app.screens.getScreen((byte) 16);
		Vector commands = (Vector) field(mine, "commands");
		assertTrue(commands.contains(field(mine, "addCommand")));
		assertFalse(commands.contains(field(mine, "openCommand")));
	}

	@Test
	public void aSeventhProfileIsRefused() throws Exception {
		// Six is the limit: the seventh Add only brings up the alert.
		for (int i = 0; i < 6; i++)
			app.getConnection().addProfile(profile("p" + i));
		ContentScreen mine = (ContentScreen) myProfiles();
		press(mine, "addCommand");
		assertSame(mine, answer("Too many profiles", true));
		assertEquals(6, app.getConnection().getUserProfiles().size());
	}

	@Test
	public void aDeletedProfileIsGoneFromTheListAndTheStore() throws Exception {
		app.getConnection().addProfile(profile("first"));
		app.getConnection().addProfile(profile("second"));
		ContentScreen mine = myProfilesAt(1);
		((ChoiceGroup) field(mine, "list")).setSelected(0, true); // "first" checked off: private
		press(mine, "deleteCommand");
		assertSame(mine, answer("Delete", true));
		assertEquals(1, ((ChoiceGroup) field(mine, "list")).size());
		restart();
		Vector left = app.getConnection().getUserProfiles();
		assertEquals(1, left.size());
		assertEquals("first", ((Callback) left.elementAt(0)).getFirstValue());
		// The row checked off before the delete comes back locked after the restart.
		assertTrue(((Callback) left.elementAt(0)).isLocked());
	}

	// Delete the attachment, then Return: the form asks whether to save the change
	@Test
	public void returnAsksToSaveTheChanges() throws Exception {
		Callback p = profile("Zed");
		p.setAttachment("e/song.mp3", "song.mp3");
		app.getConnection().addProfile(p);
		press(myProfilesAt(0), "openCommand");
		ProfileForm form = (ProfileForm) waitForScreen(ProfileForm.class);
		assertTrue(shows(form, "song.mp3"));
		press(form, "deleteAttachmentCommand");
		assertFalse(shows(form, "song.mp3"));
		assertTrue(shows(form, "Include:"));
		press(form, "backCommand");
		answer("Save", true); // saved on the wait screen's thread, which may already be done
		waitForScreen(ContentScreen.class);
		restart();
		// The deleted attachment is gone from the store, not just from the form.
		assertNull(((Callback) app.getConnection().getUserProfiles().elementAt(0)).getAttachmentName());
	}

	// a profile met: note, friend, block, history, free chat out of range; kept after a restart, then deleted
	@Test
	public void aMetProfileIsAnnotatedAndDeleted() throws Exception {
		Callback met = metProfile("Stranger", 7);
		ProfileForm form = openMet("Stranger");
		((TextField) items(form, TextField.class).lastElement()).setText("met at the station");
		press(form, "friendToggleCommand");
		press(form, "blockToggleCommand");
		assertEquals("Remove from my friends' list", ((Command) field(form, "friendToggleCommand")).getLabel());
		assertEquals("Unblock", ((Command) field(form, "blockToggleCommand")).getLabel());

		press(form, "historyCommand");
		HistoryScreen history = (HistoryScreen) current();
		assertEquals(1, history.getItemCount());
		String line = ((TextItem) history.items.get(0)).getText();
		// The one history line is the formatted date of the first recent chat followed by " Met".
		assertEquals(app.formatDate(((DatedName) met.getRecentChats().elementAt(0)).getCreated()) + " Met", line);
		press(history, "backCommand");
		assertSame(form, current());
		press(form, "freeChatCommand"); // the phone is not in range
		assertSame(form, answer("Chat not available", true));
		press(form, "backCommand");
		assertTrue(current() instanceof ProfileEditor);
		app.flushConnection(); // as when the application ends

		restart();
		Callback kept = (Callback) app.getConnection().getTransientProfiles().elementAt(0);
		assertTrue(kept.isFriend() && kept.isBlocked());
		assertEquals("met at the station", kept.getNote());
		form = openMet("Stranger");
		press(form, "deleteCommand"); // the question goes away by itself: as No, and Return goes back to the list
		waitForScreen(Alert.class);
		assertSame(form, waitForScreen(ProfileForm.class));
		press(form, "backCommand");
		assertTrue(current() instanceof ProfileEditor);
		assertEquals(1, app.getConnection().getTransientProfiles().size());
		form = openMet("Stranger");
		press(form, "deleteCommand");
		ProfileEditor list = (ProfileEditor) answer("Delete", true);
		// The list of profiles met is empty once the only one is deleted.
		assertEquals(0, list.commandGroup.size());
		assertEquals(0, app.getConnection().getTransientProfiles().size());
	}

	@Test
	public void preferencesAreKeptAfterARestart() throws Exception {
		// The folder must exist for the browser to list it.
		new File(Midp.home, ".microemulator/filesystem/e/music").mkdirs();
		ProfilesMenu menu = (ProfilesMenu) app.screens.getScreen((byte) 28);
		choose(menu, "Preferences");
		PreferencesForm prefs = (PreferencesForm) current();
		ChoiceGroup onProfile = (ChoiceGroup) field(prefs, "profileWarning");
		ChoiceGroup onMatch = (ChoiceGroup) field(prefs, "matchWarning");
		onProfile.setSelected(0, false);
		onProfile.setSelected(1, true); // popup
		onProfile.setSelected(2, false);
		onMatch.setSelected(3, true); // no warning: the others go
		// Selecting "no warning" clears the other match choices only once the form handles the
		// change.
		prefs.handle(onMatch);
		assertFalse(onMatch.isSelected(0) || onMatch.isSelected(1) || onMatch.isSelected(2));
		TextItem browse = (TextItem) field(prefs, "browseField");
		prefs.onCommand((Command) field(prefs, "browseCommand"), browse);
		BackupFileSelectScreen browser = (BackupFileSelectScreen) current();
		choose(browser, "e/");
		// Validate picks the highlighted folder instead of opening it.
		choose(browser, "music/", (Command) field(browser, "validateCommand"));
		assertSame(prefs, current());
		assertTrue(shows(prefs, "e/music/"));
		press(prefs, "saveCommand");

		restart();
		NotificationSettings settings = app.getConnection().getPreferences();
		assertTrue(settings.isProfilePopup());
		assertFalse(settings.isProfileVibrate() || settings.isProfileBip());
		assertFalse(settings.isMatchVibrate() || settings.isMatchPopup() || settings.isMatchBip());
		assertEquals("e/music/", settings.getDownloadPath());
		choose((ProfilesMenu) app.screens.getScreen((byte) 28), "Preferences");
		PreferencesForm again = (PreferencesForm) current();
		assertTrue(((ChoiceGroup) field(again, "profileWarning")).isSelected(1));
		assertTrue(((ChoiceGroup) field(again, "matchWarning")).isSelected(3));
		// Browse, then Back: the folder stays
		again.onCommand((Command) field(again, "browseCommand"), (TextItem) field(again, "browseField"));
		// Back from the browser leaves the folder chosen before.
		press(current(), "backCommand");
		assertTrue(shows(again, "e/music/"));
		press(again, "saveCommand");
		assertEquals("e/music/", settings.getDownloadPath());
	}

	@Test
	public void reportAbuseReportsTheAuthorOfAProfileMet() throws Exception {
		ServerTest.start();
		new ServerTest().useAccount();
		// Counted first because the account may already hold reports from other tests.
		int before = ServerTest.server.getAbuseReports(ServerTest.account).size();
		metProfile("Troll", 42);
		ProfileForm form = openMet("Troll");

		press(form, "reportAbuseCommand");
		Alert done = (Alert) waitForScreen(Alert.class);
		assertEquals("Abuse reported", done.getTitle());
		java.util.List<Integer> reports = ServerTest.server.getAbuseReports(ServerTest.account);
		assertEquals(before + 1, reports.size());
		// The report names the author of the profile met, 42, not the profile's ID.
		assertEquals(Integer.valueOf(42), reports.get(before));
		press(done, "positiveCommand");
		assertSame(form, current());
	}
}
