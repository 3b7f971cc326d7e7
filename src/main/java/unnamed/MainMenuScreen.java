/*
 * Main menu with seven entries, most of which open a screen fetched by id from the shared
 * registry, plus Quit, Help and About commands. Four flags record which question is on screen:
 * exitPending, quitPending, activationPending and backupResumePending. Methods that show an alert
 * set them, and matches reads them once that alert is answered to choose what comes next. Quit
 * checks a 15-day window after a stored timestamp before offering exit. The last entry shows the
 * total from getTotalPleexos, which the store listener keeps current.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Pushes itself onto the screen stack in its constructor and before most screens it opens, so
 * going back returns here.
 */
public class MainMenuScreen extends BaseMenu implements SelectionCallback, Listener, CommandListener
{
    private Display display;
    private AppContext2 appContext;
    private Command helpCommand = new Command("Help", Command.OK, 0);
    private Command quitCommand = new Command("Quit", Command.OK, 0);
    private Command aboutCommand = new Command("About", Command.OK, 0);
    private Displayable currentScreen;
    /**
     * Set while an exit or error dialog is showing; the next call to matches clears it.
     */
    private boolean exitPending = false;
    /**
     * Together with exitPending, it makes a confirmed answer end the app instead of returning to
     * the menu.
     */
    private boolean quitPending = false;
    public static boolean syncEnabled = false;
    /**
     * While set, matches routes answers toward screen 4 or the type 1 error dialog.
     */
    private boolean activationPending = false;
    /**
     * Set while the resume-backup question is showing; matches clears it after acting on the
     * answer.
     */
    private boolean backupResumePending = false;
    private TransferManager backupManager;

    public MainMenuScreen()
    {
        super(null, 3, StyleRegistry.menuStyle);
        appendItemWithStyle("Synchronize your address book", null, StyleRegistry.menuItemStyle);
        appendItemWithStyle("Backup your files", null, StyleRegistry.menuItemStyle);
        appContext = AppContext2.getInstance();
        appendItemWithStyle("Profiles and free chat ", null, StyleRegistry.menuItemStyle);
        appendItemWithStyle("Send your Text messages", null, StyleRegistry.menuItemStyle);
        appendItemWithStyle("Invite your friends and win a cell phone", null, StyleRegistry.menuItemStyle);
        display = appContext.getDisplay();
        PleexosStore credits = appContext.getConnection().getPleexos();
        String pointsText = Integer.toString(credits.getTotalPleexos());
        appendItemWithStyle(" Registration information", null, StyleRegistry.menuItemStyle);
        // This is item 6, the index that onChanged replaces.
        appendItemWithStyle(new StringBuffer().append("My Zamblos (").append(pointsText).append(")").toString(), null, StyleRegistry.menuItemStyle);
        addCommand(quitCommand);
        addCommand(helpCommand);
        addCommand(aboutCommand);
        setCommandListener(this);
        // Restores the entry chosen last time, which is kept in a static field.
        setSelected(AppContext2.lastMenuIndex, true);
        // Registering keeps item 6 in step with later changes to the total.
        credits.addListener(this);
        appContext.screens.pushScreen(this);
    }

    public void onFinished()
    {
    }

    /**
     * Receives the answered alert or null, and null is treated as a confirmation. Checks run in
     * the order exit, activation, backup. A false result means this method has already shown the
     * next screen.
     */
    public boolean matches(Alert alert)
    {
        if (exitPending) {
            exitPending = false;
            // Confirming with quitPending exits; confirming without it returns to the menu.
            if (alert == null || alert.isConfirmed()) {
                if (quitPending) {
                    appContext.exitApp();
                } else {
                    MainCanvas2.show(display, this);
                }
            } else if (activationPending) {
                currentScreen = appContext.screens.getScreen((byte)4);
                ((PasswordForm)currentScreen).show();
                MainCanvas2.show(display, currentScreen);
            } else {
                MainCanvas2.show(display, this);
            }
            quitPending = false;
            return false;
        }
        if (activationPending) {
            // A quit request during activation turns into the type 1 error dialog with Yes and No;
            // that dialog sets exitPending, so its answer goes through the first branch.
            if (quitPending) {
                quitPending = false;
                showErrorDialog((short)1, true);
                return false;
            }
            if (alert == null || alert.isConfirmed()) {
                currentScreen = appContext.screens.getScreen((byte)4);
                ((PasswordForm)currentScreen).setRequired(true);
                ((PasswordForm)currentScreen).show();
                MainCanvas2.show(display, currentScreen);
            } else {
                // Example: No on the activation prompt leads here. Yes on the error dialog then
                // exits; No reopens screen 4, because activationPending is still set.
                showErrorDialog((short)1, true);
            }
            return false;
        }
        // Declining passes 1 to MenuBarManager.onStateChanged; confirming or null resumes the
        // backup.
        if (backupResumePending) {
            backupManager = UploadManager.getBackupManager();
            if (alert != null && !alert.isConfirmed()) {
                MenuBarManager.getInstance().onStateChanged((byte)1);
            } else {
                backupManager.resume();
            }
            backupResumePending = false;
        }
        // Reached only when neither the exit branch nor the activation branch applied; quitPending
        // is reset either way.
        AppContext2.collectGarbage();
        quitPending = false;
        return true;
    }

    protected Displayable getDisplayable()
    {
        return this;
    }

    public void onChanged(int oldCount, int count)
    {
        // oldCount is ignored; only the new total is shown.
        String s = Integer.toString(count);
        replaceItem(6, new StringBuffer().append("My Zamblos (").append(s).append(")").toString(), null);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Commands from any other displayable are ignored.
        if (displayable == this) {
            if (command == BaseMenu.SELECT_COMMAND) {
                // Pushing before the switch makes this menu the screen to return to.
                appContext.screens.pushScreen(this);
                int selectedIndex = getSelectedIndex();
                // Kept statically so that a new menu instance reselects it.
                AppContext2.lastMenuIndex = selectedIndex;
                // Indices 0 to 6 match the seven items appended; any other index exits the app.
                switch (selectedIndex) {
                    case 0:
                        // The menu path sets stale to false; the quit path below sets it to true.
                        currentScreen = appContext.screens.getScreen((byte)29);
                        ((SyncScreen)currentScreen).setStale(false);
                        ((SyncScreen)currentScreen).buildScreen();
                        MainCanvas2.show(display, currentScreen);
                        break;
                    case 1:
                        currentScreen = appContext.screens.getScreen((byte)31);
                        ((FileBackupScreen)currentScreen).onFinished();
                        MainCanvas2.show(display, currentScreen);
                        break;
                    case 2:
                        // When isReady is false, alert screen 23 is shown instead of screen 28.
                        if (!appContext.isReady()) {
                            appContext.screens.pushScreen(this);
                            currentScreen = appContext.screens.getScreen((byte)23);
                            ((Alert)currentScreen).setTitle("Bluetooth not activated");
                            ((Alert)currentScreen).setMessage("To use these features, activate your Bluetooth.\nFor more information, go to http://www.zamblo.example/");
                            ((Alert)currentScreen).setType((byte)0);
                            ((Alert)currentScreen).setCancelable(false);
                            ((Alert)currentScreen).show();
                            MainCanvas2.show(display, currentScreen);
                        } else {
                            // Screen 28 reopens at the index kept in profilesMenuIndex.
                            currentScreen = appContext.screens.getScreen((byte)28);
                            ((ProfilesMenu)currentScreen).setSelected(AppContext2.profilesMenuIndex, true);
                            MainCanvas2.show(appContext.getDisplay(), currentScreen);
                        }
                        break;
                    case 3:
                        currentScreen = appContext.screens.getScreen((byte)24);
                        ((MessageComposer)currentScreen).initScreen();
                        MainCanvas2.show(appContext.getDisplay(), currentScreen);
                        break;
                    case 4:
                        currentScreen = appContext.screens.getScreen((byte)25);
                        ((InviteFriendsForm)currentScreen).buildScreen();
                        MainCanvas2.show(display, currentScreen);
                        break;
                    case 5:
                        currentScreen = appContext.screens.getScreen((byte)4);
                        ((PasswordForm)currentScreen).show();
                        MainCanvas2.show(appContext.getDisplay(), currentScreen);
                        break;
                    case 6:
                        currentScreen = appContext.screens.getScreen((byte)19);
                        ((PleexosForm)currentScreen).onFinished();
                        MainCanvas2.show(display, currentScreen);
                        break;
                    default:
                        appContext.exitApp();
                        break;
                }
            } else if (command == quitCommand) {
                Calendar calendar = ProfileStore.getInstance().getPleexIdStore().getLastModified();
                // 15 days in milliseconds
                long trialPeriod = 1296000000L;
                long currentTimeMillis = System.currentTimeMillis();
                long trialEndTime = 0L;
                if (calendar != null) {
                    // Example: a stamp 10 days old puts trialEndTime 5 days ahead, so
                    // handleQuitRequest runs if getMedia().isActive() is false. A stamp 16 days
                    // old, no stamp or active media leads to the sync branch.
                    trialEndTime = calendar.getTime().getTime() + trialPeriod;
                }
                if (calendar != null && trialEndTime >= currentTimeMillis && !appContext.getMedia().isActive()) {
                    handleQuitRequest();
                } else {
                    // Outside the window, the stale sync screen is shown and the stamp is renewed.
                    // A quit within the next 15 days then reaches handleQuitRequest, provided the
                    // media is inactive.
                    appContext.screens.pushScreen(currentScreen);
                    currentScreen = appContext.screens.getScreen((byte)29);
                    ((SyncScreen)currentScreen).setStale(true);
                    ((SyncScreen)currentScreen).buildScreen();
                    MainCanvas2.show(appContext.getDisplay(), currentScreen);
                    ProfileStore.getInstance().getPleexIdStore().stampNow();
                }
            } else if (command == helpCommand) {
                // Pushes this menu so that leaving help returns here.
                appContext.screens.pushScreen(this);
                currentScreen = appContext.screens.getScreen((byte)13);
                ((HelpScreen)currentScreen).setText("Zamblo lets you synchronize your cell phone's address book on-line.\nYou will find your address book on zamblo.example by clicking on My Address Book and by identifying yourself.\nZamblo also lets you exchange your Zamblo profiles and the multimedia content from cell to cell.\nYou are invited to create a profile by selecting 'my profiles and preferences'.\nThis profile will automatically be circulated to Zambloers around you.\nYou can visualize the profiles of Zambloers met by selecting the option bearing this name.");
                ((HelpScreen)currentScreen).showHelp();
                MainCanvas2.show(appContext.getDisplay(), currentScreen);
            } else if (command == aboutCommand) {
                appContext.screens.pushScreen(this);
                currentScreen = appContext.screens.getScreen((byte)1);
                ((AboutScreen)currentScreen).buildContent();
                MainCanvas2.show(appContext.getDisplay(), currentScreen);
            }
        }
    }

    protected void handleQuitRequest()
    {
        // Registered users see screen 19 in setup mode, set to exit on back; everyone else gets
        // the exit confirmation.
        if (ProfileStore.getInstance().getPleexIdStore().isRegistered()) {
            appContext.screens.pushScreen(currentScreen);
            currentScreen = appContext.screens.getScreen((byte)19);
            ((PleexosForm)currentScreen).setSetupMode(true);
            ((PleexosForm)currentScreen).onFinished();
            ((PleexosForm)currentScreen).setExitOnBack(true);
            MainCanvas2.show(appContext.getDisplay(), currentScreen);
        } else {
            showExitConfirmation();
        }
    }

    protected void showExitConfirmation()
    {
        // With both flags set, Yes in matches calls exitApp. No returns to the menu, or to screen
        // 4 while activationPending is set.
        exitPending = true;
        quitPending = true;
        appContext.screens.pushScreen(this);
        currentScreen = appContext.screens.getScreen((byte)23);
        ((Alert)currentScreen).setTitle("Exit");
        // The save runs before the state is read. State 2 selects the in-progress wording, which
        // is plural when more than one entry is visible.
        UploadManager.getBackupManager().saveIfChanged();
        if (UploadManager.getBackupManager().getState() == 2) {
            if (UploadManager.getBackupManager().countVisible() > 1) {
                ((Alert)currentScreen).setMessage("\nFiles are being backed-up. Would you like to quit ? Backups will be resumed next time you launch Zamblo.");
            } else {
                ((Alert)currentScreen).setMessage("\nA file is  being backed-up. Would you like to quit ? Backups will be resumed next time you launch Zamblo.");
            }
        } else {
            ((Alert)currentScreen).setMessage("Are you sure you want to exit the application?");
        }
        ((Alert)currentScreen).setType((byte)1);
        ((Alert)currentScreen).setPositiveLabel("Yes");
        ((Alert)currentScreen).setNegativeLabel("No");
        ((Alert)currentScreen).showDialog();
        MainCanvas2.show(appContext.getDisplay(), currentScreen);
    }

    protected void showErrorDialog(short errorType, boolean withChoice)
    {
        currentScreen = appContext.screens.getScreen((byte)23);
        // Types 0 and 1 set quitPending, so a confirmed answer exits. Any other type clears
        // exitPending and shows nothing.
        if (errorType == 0) {
            ((Alert)currentScreen).setTitle("Corrupted data.");
            ((Alert)currentScreen).setMessage("The initialization data is corrupted, you must register again on http://www.zamblo.example ");
            quitPending = true;
        } else if (errorType == 1) {
            ((Alert)currentScreen).setTitle("Registration not finished.");
            ((Alert)currentScreen).setMessage("You must terminate your registration to be able to use Zamblo. Do you really want to quit ?");
            quitPending = true;
        } else {
            exitPending = false;
            return;
        }
        exitPending = true;
        appContext.screens.pushScreen(this);
        ((Alert)currentScreen).setType((byte)0);
        // withChoice chooses a Yes/No dialog over a plain alert.
        if (!withChoice) {
            ((Alert)currentScreen).show();
        } else {
            ((Alert)currentScreen).setPositiveLabel("Yes");
            ((Alert)currentScreen).setNegativeLabel("No");
            ((Alert)currentScreen).showDialog();
        }
        MainCanvas2.show(display, currentScreen);
    }

    protected void showActivationPrompt()
    {
        // The flag and the required mark on screen 4 are set before the alert shows, so matches
        // finds them ready for either answer.
        activationPending = true;
        appContext.screens.pushScreen(this);
        ((PasswordForm)appContext.screens.getScreen((byte)4)).setRequired(true);
        currentScreen = appContext.screens.getScreen((byte)23);
        ((Alert)currentScreen).setTitle("Activation");
        ((Alert)currentScreen).setMessage("Before being able to use Zamblo, you must create an account on zamblo.example.\nFor this, fill in the information requested on the following screen.");
        ((Alert)currentScreen).setType((byte)1);
        ((Alert)currentScreen).setPositiveLabel("Next");
        ((Alert)currentScreen).setNegativeLabel("No");
        ((Alert)currentScreen).setCancelable(false);
        ((Alert)currentScreen).showDialog();
        MainCanvas2.show(display, currentScreen);
    }

    public void setQuitPending(boolean pending)
    {
        // Along with the next two setters, this lets other code arm the state that matches acts
        // on. For example, quitPending set while activation is pending turns the next answer into
        // the type 1 error dialog.
        quitPending = pending;
    }

    public void setActivationPending(boolean pending)
    {
        activationPending = pending;
    }

    public void setBackupPending(boolean pending)
    {
        backupResumePending = pending;
    }

    public void showResumeBackupPrompt()
    {
        // matches handles this flag only after the exit and activation checks, and clears it after
        // resuming or declining.
        backupResumePending = true;
        currentScreen = appContext.screens.getScreen((byte)23);
        ((Alert)currentScreen).setType((byte)1);
        ((Alert)currentScreen).setMessage("Do you want to resume file backups ?");
        ((Alert)currentScreen).setPositiveLabel("Yes");
        ((Alert)currentScreen).setNegativeLabel("No");
        ((Alert)currentScreen).showDialog();
        MainCanvas2.show(appContext.getDisplay(), currentScreen);
    }
}
