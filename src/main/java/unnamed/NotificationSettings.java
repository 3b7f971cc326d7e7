package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The user's preferences: how to be warned when a profile is exchanged,
 * when a match occurs and when a friend is nearby (vibrate, open the
 * profile, beep), where received files go, and the order of the profiles met.
 * Kept in the RMS store "preferences".
 */
public class NotificationSettings implements Persistable
{
	private static final int VERSION = 1;

	private static final int DATE_ORDER = 0;
	private static final int KEY_ORDER = 1;

	private boolean profileVibrate = true;
	private boolean profilePopup = false;
	private boolean profileBip = true;
	private boolean matchVibrate = true;
	private boolean matchPopup = true;
	private boolean matchBip = true;
	private boolean friendVibrate = true;
	private boolean friendPopup = true;
	private boolean friendBip = true;
	private String downloadPath = AppContext2.getPhotoDirectory();
	private int sortOrder = DATE_ORDER;
	private transient boolean dirty = false;

	public void read(DataInputStream in) throws IOException
	{
		in.readByte(); // version
		profileVibrate = in.readBoolean();
		profilePopup = in.readBoolean();
		profileBip = in.readBoolean();
		matchVibrate = in.readBoolean();
		matchPopup = in.readBoolean();
		matchBip = in.readBoolean();
		friendVibrate = in.readBoolean();
		friendPopup = in.readBoolean();
		friendBip = in.readBoolean();
		downloadPath = in.readUTF();
		sortOrder = in.readByte();
	}

	public void write(DataOutputStream out) throws IOException
	{
		out.writeByte(VERSION);
		out.writeBoolean(profileVibrate);
		out.writeBoolean(profilePopup);
		out.writeBoolean(profileBip);
		out.writeBoolean(matchVibrate);
		out.writeBoolean(matchPopup);
		out.writeBoolean(matchBip);
		out.writeBoolean(friendVibrate);
		out.writeBoolean(friendPopup);
		out.writeBoolean(friendBip);
		out.writeUTF(downloadPath);
		out.writeByte(sortOrder);
	}

	public boolean hasChanges()
	{
		return dirty;
	}

	public void clearDirty()
	{
		dirty = false;
	}

	private boolean change(boolean oldValue, boolean newValue)
	{
		if (oldValue != newValue)
			dirty = true;
		return newValue;
	}

	public boolean isProfileVibrate()
	{
		return profileVibrate;
	}

	public void setProfileVibrate(boolean value)
	{
		profileVibrate = change(profileVibrate, value);
	}

	public boolean isProfilePopup()
	{
		return profilePopup;
	}

	public void setProfilePopup(boolean value)
	{
		profilePopup = change(profilePopup, value);
	}

	public boolean isProfileBip()
	{
		return profileBip;
	}

	public void setProfileBip(boolean value)
	{
		profileBip = change(profileBip, value);
	}

	public boolean isMatchVibrate()
	{
		return matchVibrate;
	}

	public void setMatchVibrate(boolean value)
	{
		matchVibrate = change(matchVibrate, value);
	}

	public boolean isMatchPopup()
	{
		return matchPopup;
	}

	public void setMatchPopup(boolean value)
	{
		matchPopup = change(matchPopup, value);
	}

	public boolean isMatchBip()
	{
		return matchBip;
	}

	public void setMatchBip(boolean value)
	{
		matchBip = change(matchBip, value);
	}

	public boolean isFriendVibrate()
	{
		return friendVibrate;
	}

	public void setFriendVibrate(boolean value)
	{
		friendVibrate = change(friendVibrate, value);
	}

	public boolean isFriendPopup()
	{
		return friendPopup;
	}

	public void setFriendPopup(boolean value)
	{
		friendPopup = change(friendPopup, value);
	}

	public boolean isFriendBip()
	{
		return friendBip;
	}

	public void setFriendBip(boolean value)
	{
		friendBip = change(friendBip, value);
	}

	public String getDownloadPath()
	{
		return downloadPath;
	}

	public void setDownloadPath(String path)
	{
		if (path != null && !path.equals(downloadPath))
		{
			downloadPath = path;
			dirty = true;
		}
	}

	/** profiles met sorted by their key (ProfileStore's KeyComparator) */
	public boolean isKeyOrder()
	{
		return sortOrder == KEY_ORDER;
	}

	/** profiles met sorted by last contact, newest first (the default) */
	public boolean isDateOrder()
	{
		return sortOrder == DATE_ORDER;
	}
}
