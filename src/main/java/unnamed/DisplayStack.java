/*
 * Builds screens from a byte code and keeps a stack of them for back navigation. getScreen checks
 * a 32-slot cache, constructs the matching screen when the slot is empty, gives any FormBase a
 * MenuBarManager, and caches the screen unless its case cleared cacheThis. pushScreen and
 * popScreen change only the stack and current, without showing anything. showPrevious pops the top
 * entry and shows it through MainCanvas2, or shows the code-0 screen when the stack is empty.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class DisplayStack extends Stack {

    protected Displayable current;
    private Display display;
    static private int CACHE_SIZE = 32;
    /**
     * The array is indexed directly by screen code, so codes must be 0 to 31 or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private final Displayable[] screenCache = new Displayable[CACHE_SIZE];
    private Displayable screen;

    /**
     * Codes with no case, such as 2, return null. Uncached screens are rebuilt on every call: code
     * 1 yields a new AboutScreen each time, while code 0 keeps returning the same MainMenuScreen.
     */
    public Displayable getScreen(byte screenType) {
	screen = screenCache[screenType];
	boolean cacheThis = true;
	if (screen == null) {
	    switch (screenType) {
		case 0:
		    screen = new MainMenuScreen();
		    break;
		case 1:
		    screen = new AboutScreen();
		    cacheThis = false;
		    break;
		case 4:
		    screen = new PasswordForm();
		    break;
		case 6:
		    screen = new BluetoothSearchScreen();
		    break;
		case 7:
		    screen = new BackupFileSelectScreen();
		    cacheThis = false;
		    break;
		case 8:
		    screen = new ChatForm();
		    break;
		case 9:
		    screen = new CategoryScreen();
		    cacheThis = false;
		    break;
		case 10:
		    screen = new SendTextForm();
		    break;
		case 11:
		    screen = new ProfileForm();
		    break;
		case 12:
		    screen = new NumberEntryScreen();
		    cacheThis = false;
		    break;
		case 13:
		    screen = new HelpScreen();
		    break;
		case 14:
		    screen = new HistoryScreen();
		    break;
		case 15:
		    screen = new AvatarForm();
		    cacheThis = false;
		    break;
		case 16:
		    screen = new ContentScreen();
		    break;
		case 18:
		    screen = new AddressBookScreen();
		    cacheThis = false;
		    break;
		case 19:
		    screen = new PleexosForm();
		    break;
		case 21:
		    screen = new PreferencesForm();
		    cacheThis = false;
		    break;
		case 22:
		    screen = new ProfileEditor();
		    break;
		case 23:
		    screen = new Alert();
		    cacheThis = false;
		    break;
		case 24:
		    screen = new MessageComposer();
		    break;
		case 25:
		    screen = new InviteFriendsForm();
		    break;
		case 26:
		    screen = new WaitScreen();
		    cacheThis = false;
		    break;
		case 28:
		    screen = new ProfilesMenu();
		    break;
		case 29:
		    screen = new SyncScreen();
		    cacheThis = false;
		    break;
		case 30:
		    screen = new AddressBookChooser();
		    cacheThis = false;
		    break;
		case 31:
		    screen = new FileBackupScreen();
		    cacheThis = false;
		    break;
		default:
		    break;
	}
	// the application's status and soft-key bar
	if (screen instanceof FormBase) new MenuBarManager((FormBase) screen, StyleRegistry.menuBarStyle);
	if (cacheThis) screenCache[screenType] = screen;
	}
	return screen;
    }

    public DisplayStack(Display display) {
	this.display = display;
    }

    public void pushScreen(Displayable screen) {
	this.push(screen);
	this.current = screen;
    }

    /**
     * Pops without showing the screen; on an empty stack Stack.pop throws EmptyStackException.
     */
    public Displayable popScreen() {
	return (Displayable) this.pop();
    }

    public void showPrevious() {
	Displayable next = null;
	boolean canContinue = true;
	if (!this.empty()) {
	    next = (Displayable) this.pop();
	    // The entry is already popped here, so if matches returns false, nothing is shown and the
	    // entry is gone.
	    if (next instanceof SelectionCallback) {
		// Only a confirmation Alert that is currently shown is passed on; any other current
		// displayable yields null.
		Displayable shown = MainCanvas2.getCurrent(display);
		Alert confirmation = null;
		if (shown instanceof Alert) {
		    Alert shownAlert = (Alert) shown;
		    if (shownAlert.isConfirmation()) {
			confirmation = shownAlert;
		    }
		}
		canContinue = ((SelectionCallback) next).matches(confirmation);
	    }
	}
	if (canContinue) {
	    if (next != null) {
		MainCanvas2.show(display, next);
	    } else {
		MainCanvas2.show(display, getScreen((byte) 0));
	    }
	}
    }
}
