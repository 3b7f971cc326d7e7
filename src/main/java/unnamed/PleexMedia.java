package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: sets the application up, shows the first screen and ends it.
 * The server address is the application property Pleex-Server-URL (JAD attribute),
 * else the one AppContext2 holds.
 */
public class PleexMedia extends MIDlet {

	public static final String SERVER_URL_PROPERTY = "Pleex-Server-URL";

	private boolean started = false;
	private boolean cleanupNeeded = false;
	private boolean backupDue = false;
	private AlertDispatcher sessionHandler;
	private Controller controller;

	/**
	 * startApp is called again after every pauseApp; the started flag limits the setup below to
	 * the first call and makes later calls only show the screen again.
	 */
	protected void startApp() {
		Display display = Display.getDisplay(this);
		AppContext2 context = AppContext2.getInstance();

		if (started) {
			// resumed: show again what was on the screen
			Displayable current = MainCanvas2.getCurrent(display);
			if (current == null)
				current = context.screens.getScreen((byte) 0);
			MainCanvas2.show(display, current);
			return;
		}
		started = true;

		StyleRegistry.display = display;
		StyleRegistry.midlet = this;

		context.setDisplay(display);
		context.setMedia(this);
		context.screens = new DisplayStack(display);

		String serverUrl = getAppProperty(SERVER_URL_PROPERTY);
		// A missing or blank property keeps the address AppContext2 already holds; a set value is
		// used trimmed.
		if (serverUrl != null && serverUrl.trim().length() > 0)
			AppContext2.setServerUrl(serverUrl.trim());

		// load the record stores
		context.initConnection();
		context.getConnection().open();

		ContactInfo pleexId = context.getConnection().getPleexIdStore();
		UploadManager.init(pleexId.getRecordId(), pleexId.getPinCode(), AppContext2.getServerUrl());
		// Read once, before anything in this run can back up; later it changes only through
		// setBackupDue.
		backupDue = hasNeverBackedUp();

		// storage and connection failures are shown as "System error"
		KeyRelay.setErrorHandler(new ErrorHandler());

		context.initialize();

		MainMenuScreen menu = (MainMenuScreen) context.screens.getScreen((byte) 0);
		// the status bar follows the file transfers
		MenuBarManager.register();
		// A record id of -1 takes the activation prompt first, even when transfers are left over.
		if (pleexId.getRecordId() == -1) {
			menu.showActivationPrompt();
		} else if (UploadManager.getBackupManager().countVisible() > 0) {
			// the transfers left from the last run wait, paused
			menu.showResumeBackupPrompt();
		} else {
			MainCanvas2.show(display, menu);
		}
	}

	protected void pauseApp() {
		// Before the first start nothing has been loaded, so there is nothing to save.
		if (!started)
			return;
		AppContext2.getInstance().flushConnection();
		UploadManager.getBackupManager().saveIfChanged();
	}

	protected void destroyApp(boolean unconditional) {
		if (!started)
			return;
		// Cleared first so that a second call (exitApp, then the platform) returns at once.
		started = false;
		AppContext2.getInstance().flushConnection();
		UploadManager.destroy();
		if (cleanupNeeded) {
			sessionHandler.shutdown();
			cleanupNeeded = false;
		}
		if (controller != null) {
			// stop the chat service the controller answers on
			try {
				ChatManager.getInstance().resetState();
			} catch (UploadException e) {
				// the chat service could not be had: nothing to stop
			}
			controller = null;
		}
	}

	/**
	 * Saves, cleans up and ends the application.
	 */
	protected void exitApp(boolean unconditional) {
		// Called by hand because the platform does not call destroyApp after notifyDestroyed.
		destroyApp(unconditional);
		notifyDestroyed();
	}

	/**
	 * @return true while an address book back-up is due in this run: the phone
	 *         had never backed it up when the application started and no
	 *         back-up has been done since
	 */
	protected boolean isActive() {
		return backupDue;
	}

	protected void setBackupDue(boolean backupDue) {
		this.backupDue = backupDue;
	}

	protected boolean hasNeverBackedUp() {
		return ProfileStore.getInstance().getPleexIdStore().getLastModified() == null;
	}

	protected void setCleanupNeeded(boolean cleanupNeeded) {
		this.cleanupNeeded = cleanupNeeded;
	}

	protected void setSessionHandler(AlertDispatcher sessionHandler) {
		this.sessionHandler = sessionHandler;
	}

	protected void setController(Controller controller) {
		this.controller = controller;
	}
}
