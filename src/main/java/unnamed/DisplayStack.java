package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class DisplayStack extends Stack {

    protected Displayable current;
    private Display display;
    static private int CACHE_SIZE = 32;
    private final Displayable[] screenCache = new Displayable[CACHE_SIZE];
    private Displayable screen;

    public Displayable getScreen(byte screenType) {
	screen = screenCache[screenType];
	boolean cacheThis = true;
	if (screen == null) {
	    switch (screenType) {
		case 0:
		    screen = new MainMenuScreen().getContent();
		    break;
		case 1:
		    screen = new TermsScreen().getDisplayable();
		    cacheThis = false;
		    break;
		case 2:
		    screen = new NoticeScreen().getDisplayable();
		    cacheThis = false;
		    break;
		case 3:
		    screen = new AddressBookScreen().getScreen();
		    break;
		case 4:
		    screen = new ProfilesMenu().getDisplayable();
		    break;
		case 5:
		    screen = new AvatarForm().asDisplayable();
		    cacheThis = false;
		    break;
		case 6:
		    screen = new ProfileListScreen().getDisplayable();
		    break;
		case 7:
		    screen = new CategoryScreen().buildScreen();
		    cacheThis = false;
		    break;
		case 8:
		    screen = new AboutScreen().buildScreen();
		    break;
		case 9:
		    screen = new NumberEntryScreen().toDisplayable();
		    cacheThis = false;
		    break;
		case 10:
		    screen = new FreeChatScreen().buildScreen();
		    break;
		case 11:
		    screen = new ChatForm().makeScreen();
		    break;
		case 12:
		    screen = new BackupFileSelectScreen().getDisplayable();
		    cacheThis = false;
		    break;
		case 13:
		    screen = new ProgressScreen().getDisplayable();
		    break;
		case 14:
		    screen = new ErrorScreen().getDisplayable();
		    break;
		case 15:
		    screen = new FileBackupScreen().getContent();
		    cacheThis = false;
		    break;
		case 16:
		    screen = new StatusScreen().getDisplayable();
		    break;
		case 18:
		    screen = new WaitScreen().toDisplayable();
		    cacheThis = false;
		    break;
		case 19:
		    screen = new HelpScreen().buildDisplayable();
		    break;
		case 20:
		    screen = new ProfileScreen().getDisplayable();
		    break;
		case 21:
		    screen = new DangerScreen().getContent();
		    cacheThis = false;
		    break;
		case 22:
		    screen = new SendTextForm().buildScreen();
		    break;
		case 23:
		    screen = new Alert().getScreen();
		    cacheThis = false;
		    break;
		case 24:
		    screen = new ProfileForm().asDisplayable();
		    break;
		case 25:
		    screen = new PreferencesForm().getDisplayable();
		    break;
		case 26:
		    screen = new EmergencyScreen().buildScreen();
		    cacheThis = false;
		    break;
		case 28:
		    screen = new InviteFriendsForm().buildScreen();
		    break;
		case 29:
		    screen = new ExpiredScreen().getDisplayable();
		    cacheThis = false;
		    break;
		case 30:
		    screen = new SuccessScreen().getScreen();
		    cacheThis = false;
		    break;
		case 31:
		    screen = new UpgradeTermsScreen().createDisplayable();
		    cacheThis = false;
		    break;
		default:
		    break;
	}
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

    public Displayable popScreen() {
	return (Displayable) this.pop();
    }

    public void showPrevious() {
	Displayable next = null;
	boolean canContinue = true;
	if (!this.empty()) {
	    next = (Displayable) this.pop();
	    if (next instanceof SelectionCallback) {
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
