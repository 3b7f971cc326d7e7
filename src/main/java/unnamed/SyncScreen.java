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
  private boolean stale;
  private TextItem actionItem;
  private static final Command backupCommand = new Command("Back-up", 4, 1);
  private static final Command restoreCommand = new Command("Restore", 4, 1);

  public SyncScreen()
  {
    super("Synchronize your address book", StyleRegistry.otherScreenLeftStyle);
    this.mainCommand = AppContext2.createReturnCommand();
  }

  void buildScreen()
  {
    clearItems();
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

  private void addActionItem(Command paramCommand, String paramString1, String paramString2)
  {
    appendText(paramString1, StyleRegistry.aboutFormTextStyle);
    this.actionItem = new TextItem("", paramString2, 2);
    this.actionItem.setDefaultCommand(paramCommand);
    this.actionItem.setListener(this);
    addItemWithStyle(this.actionItem, StyleRegistry.addressBookBackupButtonStyle);
  }

  public void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    handleCommand(paramCommand);
  }

  public void onCommand(Command paramCommand, FormItem paramItem)
  {
    handleCommand(paramCommand);
  }

  private void handleCommand(Command paramCommand)
  {
    if (paramCommand == this.mainCommand)
    {
      if (this.stale)
      {
        MainMenuScreen localMainMenuScreen = (MainMenuScreen)this.context.screens.getScreen((byte)0);
        localMainMenuScreen.handleQuitRequest();
      }
      else
      {
        this.context.screens.showPrevious();
      }
    }
    else if (paramCommand == backupCommand)
    {
      try
      {
        new BackupScreen().execute();
        this.context.getMedia().setBackupDue(false);
      }
      catch (IOException localIOException)
      {
        showAlert("Back-up failure", "Transmission has failed.\nCheck that your telephone is correctly set to access the data network (Wap/Internet).\nFurther information on www.vexora.example.");
      }
      catch (SecurityException localSecurityException2)
      {
        showAlert("Back-up failure", "Access to your contacts has been denied.\nPlease grant read/write access rights to your address book for Vexora.");
      }
    }
    else if (paramCommand == restoreCommand)
      try
      {
        new RestoreAddressBook().execute();
      }
      catch (IOException localIOException)
      {
        showAlert("Failed to restore.", "Transmission has failed.\nCheck that your telephone is correctly set to access the data network (Wap/Internet).\nFurther information on www.vexora.example.");
      }
      catch (SecurityException localSecurityException1)
      {
        showAlert("Failed to restore.", "Access to your contacts has been denied.\nPlease grant read/write access rights to your address book for Vexora.");
      }
  }

  public void setStale(boolean paramBoolean)
  {
    this.stale = paramBoolean;
  }

  private void showAlert(String paramString1, String paramString2)
  {
    Alert localAlert = (Alert)AppContext2.getInstance().getScreenManager().getScreen((byte)23);
    localAlert.setCancelable(false);
    localAlert.setTitle(paramString1);
    localAlert.setMessage(paramString2);
    localAlert.show();
    AppContext2.getInstance().screens.pushScreen(this);
    MainCanvas2.show(AppContext2.getInstance().getDisplay(), localAlert);
  }
}
