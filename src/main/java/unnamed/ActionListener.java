package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Common interface for objects that handle action commands bounded to a Form
 */

public interface ActionListener {
    public void onCommand(Command command, FormItem item);
}
