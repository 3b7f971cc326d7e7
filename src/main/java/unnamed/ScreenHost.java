/*
 * Contract for a screen that rebuilds on refresh, exposes a displayable and returns screens by id.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface ScreenHost {
    void refresh(int mode);

    Displayable getDisplayable();

    Displayable getScreen(byte screenId);
}
