package unnamed;

/** Told when the user's own profiles are added or removed. */
public interface ProfileListener
{
	void onProfilesChanged();
}
