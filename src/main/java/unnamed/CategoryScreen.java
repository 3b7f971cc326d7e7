/*
 * Shows the entries of ProfileRegistry as an implicit list, with one item per profile and an icon
 * loaded by that profile's token, and routes the screen's two commands. The constructor opens the
 * app connection and adds a return command, and refresh rebuilds the list through loadCategories.
 * Choosing an item pushes this screen, sets up the ProfileForm from screen 11 with the chosen
 * category, and starts it behind the wait screen from screen 26. The return command goes to screen
 * 28 or screen 16, depending on whether the connection has any user profiles.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class CategoryScreen extends BaseMenu implements ScreenHost, CommandListener {

    public CategoryScreen(){
        super("Choose a category",Choice.IMPLICIT,StyleRegistry.myProfilesFormListStyle);

        // app is already set here because field initializers run after super() returns and before
        // the rest of this constructor body.
        app.openConnection();

        this.selectCommand = AppContext2.createReturnCommand();
        this.addCommand(this.selectCommand);
        this.setCommandListener(this);
    }

    public void loadCategories(){

        try
        {
            // Clearing first keeps repeated refreshes from duplicating items, and it keeps each
            // list position equal to its registry index, which commandAction relies on when it
            // passes getSelectedIndex as the category id.
            deleteAll();

            ProfileRegistry categories = ProfileRegistry.getInstance();
            int len = categories.getProfileCount();
            for(int i=0;i<len;i++){
                SessionInfo category = categories.getProfile(i);

                String title = category.getName();
                long categoryToken = category.getToken();

                // Any throwable from the registry or from icon loading ends the loop, leaving only
                // the items appended so far.
                appendItemWithStyle(title, this.app.loadIcon(categoryToken,0), StyleRegistry.myProfilesFormListStyle);
            }
        }
        catch(Throwable t)
        {
        }
    }

    protected Displayable getScreen(){
        return this;
    }

    public void commandAction(Command cmd, Displayable d){
        if(cmd == this.selectCommand){
            // With no user profiles on the connection, screen 28 is shown; otherwise screen 16
            // gets onFinished before it is shown.
            if(app.getConnection().getUserProfiles().size() == 0){
                this.nextScreen = app.screens.getScreen((byte)28);
                MainCanvas2.show(app.getDisplay(), this.nextScreen);

            }
            else{
                this.nextScreen = app.screens.getScreen((byte)16);
                ((ContentScreen)this.nextScreen).onFinished();
                MainCanvas2.show(app.getDisplay(), this.nextScreen);
            }
        }
        else if(cmd == BaseMenu.SELECT_COMMAND){
            app.screens.pushScreen(this);

            //Select chosen category
            ProfileForm form = (ProfileForm)app.screens.getScreen((byte)11);
            // The form gets no existing profile, the selected list position as its category id,
            // and editable mode.
            form.setExistingProfile(null);
            form.setCategoryId(this.getSelectedIndex());
            form.setReadOnly(false);

            WaitScreen waitScreen = (WaitScreen)app.screens.getScreen((byte)26);
            waitScreen.addLabelCommand("Opening profile...");
            // The wait screen is shown before start is called, so its label is visible while the
            // form is opened.
            MainCanvas2.show(app.getDisplay(), waitScreen);
            waitScreen.start(form, 2, (byte)11);
        }
    }

    public Displayable getDisplayable(){
        return null;
    }

    public Displayable getScreen(byte key){
        return this;
    }

    /**
     * The reason argument is ignored; every refresh rebuilds the whole list.
     */
    public void refresh(int reason){
        this.loadCategories();
    }

    private Displayable nextScreen;

    private AppContext2 app = AppContext2.getInstance();

    private Command selectCommand;

}
