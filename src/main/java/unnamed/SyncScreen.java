/*
 * Shows a form offering backup and restore of the phone's address book. buildScreen rebuilds the
 * items each time, adding a reminder first when setStale(true) has been called, so setStale must
 * come before buildScreen for the reminder to show. Commands from the screen's soft key and from
 * the action items both go through handleCommand. Failures of either operation are shown through a
 * shared alert screen that returns to this form.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class SyncScreen extends ItemForm
  implements ActionListener, CommandListener
{
  private Command mainCommand;
  private AppContext2 context = AppContext2.getInstance();
  /**
   * When set, the reminder text is shown and the return command leads to the main menu's quit
   * handling instead of the previous screen.
   */
  private boolean stale;
  private TextItem actionItem;
  private static final Command backupCommand = new Command("Back-up", Command.OK, 1);
  private static final Command restoreCommand = new Command("Restore", Command.OK, 1);

  public SyncScreen()
  {
    super("Synchronize your address book", StyleRegistry.otherScreenLeftStyle);
    this.mainCommand = AppContext2.createReturnCommand();
  }

  void buildScreen()
  {
    clearItems();
    // Without prior backups, the first-time prompt is chosen; otherwise the overdue message is
    // shown.
    if (this.stale)
      if (this.context.getMedia().hasNeverBackedUp())
        appendText("You have not backed up your address book yet. Would you like to do it now ?\n", StyleRegistry.aboutFormTextStyle);
      else
        appendText("You have not synchronized your address book for more than 2 weeks.\n ", StyleRegistry.aboutFormTextStyle);
    addActionItem(backupCommand, "Backup your address book on vexora.example", "Back-up");
    addActionItem(restoreCommand, "Restore your address book backed-up on vexora.example", "Restore");
    addCommand(this.mainCommand);
    setCommandListener(this);
  }

  protected Displayable getDisplayable()
  {
    return this;
  }

  private void addActionItem(Command command, String description, String label)
  {
    appendText(description, StyleRegistry.aboutFormTextStyle);
    // The field is replaced on each call, so after buildScreen it refers to the restore item.
    this.actionItem = new TextItem("", label, 2);
    this.actionItem.setDefaultCommand(command);
    this.actionItem.setListener(this);
    addItemWithStyle(this.actionItem, StyleRegistry.addressBookBackupButtonStyle);
  }

  public void commandAction(Command command, Displayable displayable)
  {
    handleCommand(command);
  }

  public void onCommand(Command command, FormItem item)
  {
    handleCommand(command);
  }

  private void handleCommand(Command command)
  {
    if (command == this.mainCommand)
    {
      if (this.stale)
      {
        // Takes the screen registered under id 0, cast to MainMenuScreen, and lets it handle
        // quitting.
        MainMenuScreen mainMenu = (MainMenuScreen)this.context.screens.getScreen((byte)0);
        mainMenu.handleQuitRequest();
      }
      else
      {
        this.context.screens.showPrevious();
      }
    }
    else if (command == backupCommand)
    {
      try
      {
        new BackupScreen().execute();
        // Reached only when execute returns normally, so a failed backup leaves the due flag set.
        this.context.getMedia().setBackupDue(false);
      }
      catch (IOException e)
      {
        showAlert("Back-up failure", "Transmission has failed.\nCheck that your telephone is correctly set to access the data network (Wap/Internet).\nFurther information on www.vexora.example.");
      }
      catch (SecurityException e)
      {
        showAlert("Back-up failure", "Access to your contacts has been denied.\nPlease grant read/write access rights to your address book for Vexora.");
      }
    }
    else if (command == restoreCommand)
      try
      {
        new RestoreAddressBook().execute();
      }
      catch (IOException e)
      {
        showAlert("Failed to restore.", "Transmission has failed.\nCheck that your telephone is correctly set to access the data network (Wap/Internet).\nFurther information on www.vexora.example.");
      }
      catch (SecurityException e)
      {
        showAlert("Failed to restore.", "Access to your contacts has been denied.\nPlease grant read/write access rights to your address book for Vexora.");
      }
  }

  public void setStale(boolean stale)
  {
    this.stale = stale;
  }

  /**
   * The alert cannot be cancelled, and this form is pushed first so the alert can return to it.
   */
  private void showAlert(String title, String message)
  {
    Alert alert = (Alert)AppContext2.getInstance().getScreenManager().getScreen((byte)23);
    alert.setCancelable(false);
    alert.setTitle(title);
    alert.setMessage(message);
    alert.show();
    AppContext2.getInstance().screens.pushScreen(this);
    MainCanvas2.show(AppContext2.getInstance().getDisplay(), alert);
  }
}
