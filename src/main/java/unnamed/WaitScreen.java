/*
 * Waiting screen with an animated hourglass that runs a ScreenHost task on its own thread. start
 * stores the host, a repeat count and the id of the screen to show next, then launches run. run
 * calls refresh with the count, collects garbage and shows the screen for that id. A
 * ScreenException shows the host's displayable instead.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class WaitScreen extends ItemForm implements Runnable {
	private int labelIndex = -1;
	private Sprite hourglass;
    private SpriteAnimation hourglassAnimation = null;
    private AppContext2 app;
    private ScreenHost task;
    private int retries;
    private byte nextScreenId;

    public WaitScreen()
    {
        super(null, StyleRegistry.longOperationFormStyle);
		Image image = null;
        app = AppContext2.getInstance();
		try {
			image = Image.createImage("/hourglass.png");

            // The image is cut into 32 by 32 frames, with the reference pixel at the centre,
            // 16,16.
            int frameWidth = 32;
            int frameHeight = 32;
			hourglass = new Sprite(image, frameWidth, frameHeight);
			hourglass.defineReferencePixel(frameWidth / 2, frameHeight / 2);
			// If the image cannot be loaded, no animation is added and advanceAnimation returns
			// false.
			hourglassAnimation =
				new SpriteAnimation(null, hourglass, 700L, 6, true);
			addItemWithStyle(hourglassAnimation, StyleRegistry.longFocusedStyle);
            advanceAnimation();
		} catch (IOException ex) {
		}
		appendLabel(""); // spacer
	}

	public void start(ScreenHost host, int repeats, byte nextScreenId)
	{
        this.task = host;
        this.retries = repeats;
        this.nextScreenId = nextScreenId;
        new Thread(this).start();
	}


	public boolean advanceAnimation()
	{
		if (hourglassAnimation != null)
			return hourglassAnimation.advance();
		return false;
    }


	public Displayable asDisplayable()
	{
        return this;
    }


	/**
	 * Only one label is kept: the previous one, tracked by labelIndex, is deleted before the new
	 * one is appended.
	 */
	public void addLabelCommand(String label)
	{
		if (labelIndex != -1)
			deleteItem(labelIndex);
		labelIndex = appendText(label, StyleRegistry.mainCommandStyle);
	}


    public void run() {
        if (task == null)
            return;

        try {
            task.refresh(retries);
            AppContext2.collectGarbage();
            MainCanvas2.show(app.getDisplay(), task.getScreen(nextScreenId));
        } catch (ScreenException ex) {
            // Any other error is swallowed, and this wait screen stays shown.
            MainCanvas2.show(app.getDisplay(), task.getDisplayable());
        } catch (Throwable ex) {
        }
    }
}
