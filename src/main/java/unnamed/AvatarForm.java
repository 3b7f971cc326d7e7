/*
 * Builds the avatar picker by loading each bundled image named /avatar_<i>.png for i from 0 to
 * avatarCount minus one, and marks as selected the image whose path equals selectedAvatar. Call
 * setSelectedAvatar before loadAvatars, or the match is made against the old value. Choosing an
 * image writes its rebuilt path into the profile screen and goes back; the back command goes back
 * without changing anything.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Lets the user choose an avatar.
 */

public class AvatarForm extends BaseMenu implements CommandListener {

	private Callback owner;

	private Command backCommand;

	protected String selectedAvatar;

	private AppContext2 appState = AppContext2.getInstance();

	/**
	 * Number of avatar images looked up; loadAvatars tries every index below this.
	 */
	private static int avatarCount = 18;

	public AvatarForm() {
		super("Choose your avatar", 3, StyleRegistry.avatarStyle);

		backCommand = AppContext2.createReturnCommand();

		this.addCommand(backCommand);
		this.setCommandListener(this);

	}

	protected void setSelectedAvatar(String selectedAvatar) {
		this.selectedAvatar = selectedAvatar;
	}

	protected void loadAvatars() {
		String fileName = "";
		// Clears earlier items so that loading again does not add the images twice.
		deleteAll();
		for (int i = 0; i < avatarCount; i++) {
			try {
				fileName = new StringBuffer().append("/avatar_").append(i)
						.append(".png").toString();

				// An image that cannot be read throws IOException and is skipped, so no item is
				// added for that index.
				appendItem("", Image.createImage(fileName));
			} catch (IOException e) {
			}

			if (selectedAvatar != null) {
				if (selectedAvatar.equals(fileName))
					setSelected(i, true);
			}

		}
	}

	protected Displayable getDisplayable() {
		return this;
	}

	public void commandAction(Command c, Displayable d) {

		if (c == SELECT_COMMAND) {

			StringBuffer avatarBuffer = new StringBuffer();
			avatarBuffer.append("/avatar_");
			// The path comes from the selected index, for example index 4 gives "/avatar_4.png".
			avatarBuffer.append(getSelectedIndex());
			avatarBuffer.append(".png");
			((ProfileForm) appState.screens.getScreen((byte) 11))
					.setAvatarPath(avatarBuffer.toString());
			// Items are removed on leaving, so loadAvatars must run again before the form is next
			// shown.
			deleteAll();
			appState.screens.showPrevious();
		}

		if (c == backCommand) {
			deleteAll();
			appState.screens.showPrevious();
		}

	}

	public void setOwner(final Callback owner) {
		this.owner = owner;
	}

}
