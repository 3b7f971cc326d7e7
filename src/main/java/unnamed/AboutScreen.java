/*
 * Builds an information form listing version and build strings, the stored record id and sequence
 * as Pleex Id and Partner Id, and credit and license text. The constructor creates the return
 * command, and buildContent fills the items and then attaches that command with this form as
 * listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class AboutScreen extends ItemForm implements CommandListener
{
    private Command closeCommand;
    private AppContext2 app = AppContext2.getInstance();
    public AboutScreen()
    {
        super("About Pleex", StyleRegistry.otherScreenStyle);
        this.closeCommand = AppContext2.createReturnCommand();
    }
    protected void buildContent()
    {
        // Clearing first stops repeated builds from stacking duplicate items.
        clearItems();
        // One buffer is reused for several lines, and setLength(0) empties it before each new line
        // so earlier text is not carried over.
        StringBuffer buffer = new StringBuffer("Pleex version");
        buffer.append(AppContext2.getVersion());
        buffer.append(" ( build ");
        buffer.append(AppContext2.getFormatVersion());
        buffer.append(" )");
        appendText(buffer.toString(), StyleRegistry.aboutFormTextStyle);
        appendText("(c) 2007-2008 Example Labs\nhttp://www.app.example",StyleRegistry.aboutFormTextStyle);
        ContactInfo pleexId = this.app.getConnection().getPleexIdStore();
        buffer.setLength(0);
        buffer.append("Pleex Id :");
        buffer.append(String.valueOf(pleexId.getRecordId()));
        appendText(buffer.toString(), StyleRegistry.aboutFormTextStyle);
        buffer.setLength(0);
        buffer.append("Partner Id :");
        buffer.append(String.valueOf(pleexId.getSequence()));
        appendText(buffer.toString(), StyleRegistry.aboutFormTextStyle);
        appendText("Pleex uses the BouncyCastle library whose license is available on\nhttp://www.bouncycastle.org/licence.html" ,StyleRegistry.aboutFormTextStyle);
        addCommand(this.closeCommand);
        setCommandListener(this);
    }
    protected Displayable getDisplayable()
    {
        return this;
    }
    public void commandAction(Command command, Displayable displayable)
    {
        // Only the return command is handled, going back to the prior screen, and any other
        // command is ignored.
        if (command == this.closeCommand)
            this.app.screens.showPrevious();
    }
}
