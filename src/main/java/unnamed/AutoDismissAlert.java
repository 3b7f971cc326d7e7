package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

/**
 * A dialog screen that remembers the screen shown before it (MainCanvas2 sets returnScreen when the
 * dialog is first shown) and, with a timeout set, goes back there by itself when the time is up.
 */
public class AutoDismissAlert extends ItemForm {

	/** the screen to go back to; cleared when the dialog is hidden */
	Displayable returnScreen;
	private int timeout = -1;
	private Timer timer;

	public AutoDismissAlert(String title, PropertyBag style) {
		super(title, style);
	}

	/**
	 * Sets the time in milliseconds after which the dialog goes back by itself; -1 keeps it until closed.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Goes back to the screen shown before the dialog.
	 */
	public void dismiss() {
		// Cleared before the other screen is shown, so a second call (timer and button together)
		// goes nowhere.
		Displayable back = returnScreen;
		returnScreen = null;
		if (back != null && StyleRegistry.display != null) {
			MainCanvas2.show(StyleRegistry.display, back);
		}
	}

	public void showNotify() {
		super.showNotify();
		synchronized (this) {
			// Only one timer at a time; a timeout of 0 or -1 starts none.
			if (timeout > 0 && timer == null) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						synchronized (AutoDismissAlert.this) {
							if (timer != null) {
								timer.cancel();
							}
							timer = null;
						}
						// Called after the lock is released, so the screen change runs without
						// holding it.
						dismiss();
					}
				}, timeout);
			}
		}
	}

	public void hideNotify() {
		synchronized (this) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		// Once hidden, the dialog has no screen to go back to, and a later dismiss does nothing.
		returnScreen = null;
		super.hideNotify();
	}
}
