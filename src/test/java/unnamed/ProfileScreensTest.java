package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

/**
 * The profile screens: "My Profiles" (ContentScreen, CategoryScreen, ProfileForm), the Pleexers met list
 * (ProfileEditor), History and Preferences, driven the way their commands drive each other.
 */
public class ProfileScreensTest {

	private AppContext2 app;

	@Before
	public void setUp() {
		Midp.init();
		ProfileStore.deleteAllStores();
		restart();
		MainCanvas2.show(Midp.display, app.screens.getScreen((byte) 28));
	}

	/** A fresh application over what RMS holds, as after a restart of the phone. */
	private void restart() {
		ProfileStore.reset();
		AppContext2.instance = null;
		app = AppContext2.getInstance();
		app.setDisplay(Midp.display);
		app.screens = new DisplayStack(Midp.display);
		app.initConnection();
		app.closeConnection();
		UploadManager.destroy();
		UploadManager.init(-1, "", AppContext2.getServerUrl());
	}

	private static Object field(Object o, String name) throws Exception {
		Class c = o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}
	}

	/** presses the screen's command kept in the given private field */
	private static void press(Object screen, String commandField) throws Exception {
		((CommandListener) screen).commandAction((Command) field(screen, commandField), (Displayable) screen);
	}

	private Displayable current() {
		return MainCanvas2.getCurrent(Midp.display);
	}

	/** waits for the WaitScreen's thread to show the given class of screen */
	private Displayable waitForScreen(Class type) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!type.isInstance(current()) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue("shown: " + current(), type.isInstance(current()));
		return current();
	}

	/** the form's text fields, in order (the first is the profile's ID) */
	private static Vector textFields(ItemForm form) {
		Vector v = new Vector();
		for (int i = 0; i < form.getItemCount(); i++) {
			Object item = form.items.get(i);
			if (item instanceof TextField)
				v.addElement(item);
		}
		return v;
	}

	private static Alert currentAlert(Displayable d, String title) {
		assertTrue("shown: " + d, d instanceof Alert);
		assertEquals(title, ((Alert) d).getTitle());
		return (Alert) d;
	}

	/** a profile of the first category with the given ID, as ProfileForm fills it */
	private Callback profile(String id) {
		SessionInfo category = ProfileRegistry.getInstance().getProfile(0);
		Callback p = new Callback(category.getToken());
		p.addValue(id);
		for (int i = 1; i < category.getCount(); i++)
			p.addValue("0");
		return p;
	}

	/** a profile received from a phone whose account is author */
	private Callback metProfile(String id, int author) {
		ContactInfo account = app.getConnection().getPleexIdStore();
		account.setRecordId(author);
		Callback met = profile(id);
		account.setRecordId(1);
		assertTrue(app.getConnection().addTransientProfile(met));
		return met;
	}

	/** opens a profile met as AlertDispatcher does when one arrives */
	private ProfileForm openMet(Callback met) {
		ProfileForm form = (ProfileForm) app.screens.getScreen((byte) 11);
		form.setReadOnly(true);
		form.setExistingProfile(met);
		form.setCategoryId(0);
		form.onFinished();
		MainCanvas2.show(Midp.display, form);
		return form;
	}

	// the job: My Profiles -> Add -> a category -> fill in -> Save; after a restart it opens with its values
	@Test
	public void myProfileIsAddedInACategorySavedAndReopened() throws Exception {
		ContentScreen mine = (ContentScreen) app.screens.getScreen((byte) 16);
		mine.onFinished();
		MainCanvas2.show(Midp.display, mine);
		press(mine, "addCommand");
		CategoryScreen categories = (CategoryScreen) waitForScreen(CategoryScreen.class);
		assertEquals(ProfileRegistry.getInstance().getProfileCount(), categories.commandGroup.size());

		categories.setSelected(0, true);
		categories.commandAction(BaseMenu.SELECT_COMMAND, categories);
		ProfileForm form = (ProfileForm) waitForScreen(ProfileForm.class);
		assertEquals("Create a new profile", form.getTitle());
		((TextField) textFields(form).elementAt(0)).setText("Zed");
		press(form, "avatarCommand");
		AvatarForm avatars = (AvatarForm) current();
		avatars.setSelected(0, true);
		avatars.commandAction(BaseMenu.SELECT_COMMAND, avatars);
		assertSame(form, current());
		assertNotNull(field(form.items.get(4), "icon")); // the avatar, after the ID
		app.screens.pushScreen(form); // Join: the file browser answers so
		form.setJoinText("file:///root1/song.mp3", "song.mp3");
		app.screens.showPrevious();
		assertEquals("song.mp3", ((TextItem) form.items.get(form.getItemCount() - 3)).getText());

		form.refresh(1); // Save, as the wait screen runs it
		assertEquals(1, app.getConnection().getUserProfiles().size());

		restart();
		Vector saved = app.getConnection().getUserProfiles();
		assertEquals(1, saved.size());
		Callback p = (Callback) saved.elementAt(0);
		assertEquals("Zed", p.getFirstValue());
		assertEquals("/avatar_0.png", p.getTitle());
		assertEquals("file:///root1/song.mp3", p.getSessionToken());
		assertEquals("song.mp3", p.getUserName());
		ProfileForm reopened = (ProfileForm) app.screens.getScreen((byte) 11);
		reopened.setExistingProfile(p);
		reopened.setCategoryId(0);
		reopened.setReadOnly(false);
		reopened.refresh(2); // Open, as the wait screen runs it
		assertEquals("Modify Profile", reopened.getTitle());
		assertEquals("Zed", ((TextField) textFields(reopened).elementAt(0)).getString());
	}

	@Test
	public void aProfileWithoutItsIdIsNotSaved() throws Exception {
		ProfileForm form = (ProfileForm) app.screens.getScreen((byte) 11);
		form.setExistingProfile(null);
		form.setCategoryId(0);
		form.setReadOnly(false);
		form.refresh(2);
		((TextField) textFields(form).elementAt(0)).setText("");
		try {
			form.refresh(1);
			fail("saved without an ID");
		} catch (ScreenException e) {
			// the wait screen then shows the form's warning
		}
		currentAlert(form.getDisplayable(), "System error");
		assertEquals(0, app.getConnection().getUserProfiles().size());
	}

	@Test
	public void aSeventhProfileIsRefused() throws Exception {
		for (int i = 0; i < 6; i++)
			app.getConnection().addProfile(profile("p" + i));
		ContentScreen mine = (ContentScreen) app.screens.getScreen((byte) 16);
		mine.onFinished();
		MainCanvas2.show(Midp.display, mine);
		press(mine, "addCommand");
		Alert alert = currentAlert(current(), "Too many profiles");

		alert.commandAction((Command) field(alert, "positiveCommand"), alert);
		assertSame(mine, current());
		assertEquals(6, app.getConnection().getUserProfiles().size());
	}

	@Test
	public void aDeletedProfileIsGoneFromTheListAndTheStore() throws Exception {
		app.getConnection().addProfile(profile("first"));
		app.getConnection().addProfile(profile("second"));
		ContentScreen mine = (ContentScreen) app.screens.getScreen((byte) 16);
		mine.onFinished();
		MainCanvas2.show(Midp.display, mine);
		final ChoiceGroup list = (ChoiceGroup) field(mine, "list");
		assertEquals(2, list.size());
		long end = System.currentTimeMillis() + 10000;
		while (list.focusIndex == -1 && System.currentTimeMillis() < end)
			Thread.sleep(50); // shown: the list has the focus on its first profile
		final FormBase screen = mine;
		Midp.callSerially(new Runnable() {
			public void run() {
				screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
			}
		});
		assertEquals(1, list.focusIndex);

		press(mine, "deleteCommand");
		Alert alert = currentAlert(current(), "Delete");
		alert.commandAction((Command) field(alert, "positiveCommand"), alert);

		assertSame(mine, current());
		assertEquals(1, list.size());
		restart();
		Vector left = app.getConnection().getUserProfiles();
		assertEquals(1, left.size());
		assertEquals("first", ((Callback) left.elementAt(0)).getFirstValue());
	}

	// a profile met: its history, then Delete goes back to the (shorter) Pleexers met list
	@Test
	public void aMetProfileShowsItsHistoryAndIsDeletedFromTheMetList() throws Exception {
		Callback met = metProfile("Stranger", 7);
		met.addChat("Met");

		ProfileEditor list = (ProfileEditor) app.screens.getScreen((byte) 22);
		list.load();
		MainCanvas2.show(Midp.display, list);
		assertEquals(1, list.commandGroup.size());
		assertEquals("Stranger", list.getLabel(0));
		list.setSelected(0, true);
		list.commandAction(BaseMenu.SELECT_COMMAND, list);
		ProfileForm form = (ProfileForm) current();
		assertEquals("Profile met", form.getTitle());

		press(form, "historyCommand");
		HistoryScreen history = (HistoryScreen) current();
		assertEquals(1, history.getItemCount());
		String line = ((TextItem) history.items.get(0)).getText();
		assertTrue(line, line.endsWith(" Met"));
		assertTrue(line, line.startsWith(app.formatDate(((DatedName) met.getRecentChats().elementAt(0)).getCreated())));
		press(history, "backCommand");
		assertSame(form, current());

		press(form, "deleteCommand");
		Alert alert = currentAlert(current(), "Delete");
		alert.commandAction((Command) field(alert, "positiveCommand"), alert);
		assertSame(list, current());
		assertEquals(0, list.commandGroup.size());
		assertEquals(0, app.getConnection().getTransientProfiles().size());
	}

	@Test
	public void preferencesAreKeptAfterARestart() throws Exception {
		PreferencesForm prefs = (PreferencesForm) app.screens.getScreen((byte) 21);
		prefs.onFinished();
		ChoiceGroup onProfile = (ChoiceGroup) field(prefs, "profileWarning");
		ChoiceGroup onMatch = (ChoiceGroup) field(prefs, "matchWarning");
		onProfile.setSelected(0, false);
		onProfile.setSelected(1, true); // popup
		onProfile.setSelected(2, false);
		onProfile.setSelected(3, false);
		onMatch.setSelected(3, true); // no warning
		prefs.handle(onMatch);
		TextItem browse = (TextItem) field(prefs, "browseField");
		prefs.onCommand((Command) field(prefs, "browseCommand"), browse);
		assertTrue(current() instanceof BackupFileSelectScreen);
		app.setUserName("file:///root1/music/"); // the browser's Validate
		app.screens.showPrevious();
		assertSame(prefs, current());
		assertEquals("file:///root1/music/", ((TextItem) prefs.items.get(8)).getText());
		assertSame(browse, prefs.items.get(9));
		press(prefs, "saveCommand");

		restart();
		NotificationSettings settings = app.getConnection().getPreferences();
		assertTrue(settings.isProfilePopup());
		assertFalse(settings.isProfileVibrate() || settings.isProfileBip());
		assertFalse(settings.isMatchVibrate() || settings.isMatchPopup() || settings.isMatchBip());
		PreferencesForm again = (PreferencesForm) app.screens.getScreen((byte) 21);
		again.onFinished();
		assertTrue(((ChoiceGroup) field(again, "profileWarning")).isSelected(1));
		assertTrue(((ChoiceGroup) field(again, "matchWarning")).isSelected(3));
		assertEquals("file:///root1/music/", settings.getDownloadPath());
	}

	@Test
	public void reportAbuseReportsTheAuthorOfAProfileMet() throws Exception {
		ServerTest.start();
		new ServerTest().useAccount();
		int before = ServerTest.server.getAbuseReports(ServerTest.account).size();
		ProfileForm form = openMet(metProfile("Troll", 42));

		press(form, "reportAbuseCommand");
		Alert done = (Alert) waitForScreen(Alert.class);
		assertEquals("Abuse reported", done.getTitle());
		java.util.List<Integer> reports = ServerTest.server.getAbuseReports(ServerTest.account);
		assertEquals(before + 1, reports.size());
		assertEquals(Integer.valueOf(42), reports.get(before));
		done.commandAction((Command) field(done, "positiveCommand"), done);
		assertSame(form, current());
	}
}
