package unnamed;

import javax.microedition.lcdui.Displayable;

public interface ScreenHost {
    void refresh(int trackCount);

    Displayable getDisplayable();

    Displayable getScreen(byte screenId);
}
