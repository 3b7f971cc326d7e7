package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * This class is used to show an error dialog box. The error dialog box is shown
 * when an index is fired.
 */

public class ErrorHandler implements IndexListener {

	protected void showErrorDialog(String message) {
		AppContext2 appCtx = AppContext2.getInstance();
		// the dialog's button goes back to the screen it is shown over
		appCtx.screens.pushScreen(MainCanvas2.getCurrent(appCtx.getDisplay()));

		Displayable s = appCtx.screens
				.getScreen((byte) 23);

		((Alert) s).setTitle("System error");
		((Alert) s).setMessage(message);
		((Alert) s).setType((byte) 0);
		((Alert) s).setPositiveLabel("Yes");
		((Alert) s).show();

		MainCanvas2.show(appCtx.getDisplay(), s);
	}

	public void onIndexChanged(short index) {
		switch (index) {
		case 11:
		case 12:
		case 13:
		case 15:
		case 19:
		case 20:
			String message = getErrorMessage(index);
			if (message != null)
				showErrorDialog(message);
			break;
		}
	}

	private String getErrorMessage(short index) {
		String ret;

		if (index == 15
				|| index == 12
				|| index == 13
				|| index == 19)
			ret = "Connection has failed.\nPlease try again in a few minutes.";
		else if (index == 20)
			ret = "Impossible to access the files....";
		else if (index == 11)
			ret = "Insufficient storage space.";
		else
			ret = null;

		return ret;
	}
}
