/*
 * Keeps a lazily created singleton of two profile lists, user profiles and transient profiles
 * received from elsewhere, plus several side stores, all loaded from MIDP record stores by open()
 * and written back by save(). Incoming transient profiles go through addTransientProfile, which
 * deduplicates them by key and version, and insertProfile, which either keeps key order or puts
 * the newest first. serialize and deserialize exchange profiles as a one-byte count followed by
 * each profile's own encoding, filtered by account id. Dirty flags on the store, on each list and
 * on each profile decide what save writes. Listeners are told when the user list changes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/** Class to store active, user-created, and transient profiles */
public class ProfileStore
{
	private ProfileList userProfiles;
	private ProfileList transientProfiles;
	/**
	 * Set by stampOwner and cleared by flushUser; hasUserToSend checks it together with the list's
	 * own dirty state and each profile's.
	 */
	private boolean userProfilesDirty = false;
	/**
	 * Set when addTransientProfile inserts a profile or stampOwner stamps one; cleared once the
	 * transient list is saved.
	 */
	private boolean transientProfilesDirty = false;
	private Vector listeners;
	private final RecordStorage storage = new RecordStorage();
	private PleexosStore pleexos;
	private NotificationSettings preferences;
	private ContactInfo pleexIdStore;
	private AdHistory messages;
	private final String blank = "";

	/**
	 * Makes open() load the record stores at most once per instance; needsPleexId checks it to
	 * decide whether to open first.
	 */
	private boolean opened = false;

    // singleton
	private static ProfileStore instance;
	
	/**
	 * Starts with empty lists and default side stores so the instance works before open(), which
	 * replaces each one whose record store exists.
	 */
	private ProfileStore()
	{
		userProfiles = new ProfileList();
		transientProfiles = new ProfileList();
		listeners = new Vector();
		preferences = new NotificationSettings();

		pleexos = new PleexosStore();
		pleexIdStore = new ContactInfo();
		messages = new AdHistory();
	}
	
	/**
	 * After reset() clears the reference, the next call builds a fresh instance whose opened flag
	 * is false.
	 */
	public synchronized static ProfileStore getInstance()
	{
		if (instance == null)
			instance = new ProfileStore();
		
		return instance;
	}

	/**
	 * Duplicates are skipped using the vector's contains; this method takes no lock.
	 */
	public void addListener(ProfileListener listener)
	{
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	/**
	 * Called from addProfile and removeProfile while they hold the instance lock.
	 */
	private void notifyListeners()
	{
		for (int i = 0 ; i < listeners.size() ; i++)
			((ProfileListener) listeners.elementAt(i)).onProfilesChanged();
	}

	/**
	 * Returns the transient profiles this profile matches, even when the profile was already
	 * present and was only refreshed.
	 */
	public synchronized Vector addProfile(Callback profile)
	{
		if (userProfiles.contains(profile))
			// a profile with this name already exists
			profile.refreshIfPending();
		else
			userProfiles.addElement(profile);

		notifyListeners();

		// collect the transient profiles that match the given profile
		Vector matches = new Vector();
		int size = transientProfiles.size();
		for (int i = 0 ; i < size ; i++)
		{
			Callback p = (Callback) transientProfiles.elementAt(i);

			// pleexos.notifyAdded runs once per matching transient profile, so two matches give
			// two calls.
			if (profile.tryMatch(p))
			{
				// add to matches
				matches.addElement(p);

				pleexos.notifyAdded();
			}
		}

		return matches;
	}

	/**
	 * Add a transient profile to our list of profiles.
	 * If the profile has an older version than the one we know about,
	 * it would be ignored. If the profile has a newer version, it
	 * replaces the one we have.
	 */
	public synchronized boolean addTransientProfile(Callback profile)
	{
		// a profile owned by us, ignore
		if (profile.getOwnerId() == readPleexId())
			return false;

		// Stays true unless an entry with the same key has an equal or higher version, so only new
		// keys or newer versions get inserted.
		boolean add = true;
		boolean replaced = false;
		String key = profile.buildKey();
		int size = transientProfiles.size();
		for (int i = 0 ; i < size ; i++)
		{
			Callback p = (Callback) transientProfiles.elementAt(i);

			if (p.buildKey().equals(key))
			{
				// Example: existing version 3, incoming version 5; score, last contact, friend
				// flag, a non-blank note and the recent chats move to the incoming profile, and
				// the old one is removed.
				if (p.getVersion() < profile.getVersion())
				{
					// new version, replace existing profile
					replaced = true;

					profile.setScore(p.getScore());
					profile.setLastContact(p.getLastContact());

					// set the flags
					if (p.isFriend())
						profile.setFriend(true);
					if (!p.getNote().equals(blank))
						profile.setNote(p.getNote());

					Vector subRecords = p.getRecentChats();
					if (subRecords.size() > 0)
					{
						// add the subrecords
						for (int j = 0 ; j < subRecords.size() ; j++)
							profile.getRecentChats().addElement(subRecords.elementAt(j));
					}

					// remove existing
					transientProfiles.removeElement(p);
					// Keeps the loop bound in step with the list after removeElement has shortened
					// it.
					size--;
				}
				else if ((p.getVersion() == profile.getVersion()) &&
						 (p.getAttachmentName() == null && profile.getAttachmentName() != null))
				{
					// version is same but we need data so copy the data
					p.setAttachmentName(profile.getAttachmentName());
					// Same version: the existing profile gains the attachment name it lacked, and
					// the incoming one is dropped.
					add = false;
				}
				else
					// do nothing
					add = false;
			}
		}

		if (add)
		{
			// A replacing profile keeps the last contact copied above; only a profile with a new
			// key gets the current time.
			if (!replaced)
				// received brand new, update timestamp to current time
				profile.updateLastContact(new java.util.Date());

			// insert in proper order
			insertProfile(profile);
			// Makes the next save write the transient store; pleexos.touch is called for each
			// inserted profile.
			transientProfilesDirty = true;

			pleexos.touch();
		}

		return add;
	}

	/**
	 * Transient profiles matched by a removed user profile get score zero before the user profile
	 * goes; listeners are notified even when the profile was in neither list.
	 */
	public synchronized void removeProfile(Callback profile) throws IOException
	{
		if (userProfiles.contains(profile))
		{
			int size = transientProfiles.size();
			for (int i = 0 ; i < size ; i++)
			{
				Callback p = (Callback) transientProfiles.elementAt(i);

				if (profile.tryMatch(p))
					p.setScore(0);
			}

			userProfiles.removeElement(profile);
		}
		
		if (transientProfiles.contains(profile))
			transientProfiles.removeElement(profile);

		notifyListeners();
	}

    /**
     * Drops only the singleton reference; record stores and the old instance's data are left as
     * they are.
     */
    public static synchronized void reset()
    {
        instance = null;
    }

	/**
	 * Output is one byte holding the profile count, then the selected user profiles, then the
	 * selected transient profiles, each written by writeTo.
	 */
	public synchronized byte[] serialize(int accountId, Vector extras) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// build set that includes only those not owned by accountId
		Vector myUserProfiles = new Vector();
		Vector myUserProfileList = getUserProfiles();
		int size = myUserProfileList.size();
		for (int i = 0 ; i < size ; i++)
		{
			Callback profile = (Callback) myUserProfileList.elementAt(i);

			// User profiles already stamped with this account id are left out.
			if (!profile.hasRecentId(accountId))
				myUserProfiles.addElement(profile);
		}

		Vector myTransientProfiles = new Vector();
		Vector tp = getTransientProfiles();
		size = tp.size();
		for (int i = 0 ; i < size ; i++)
		{
			Callback profile = (Callback) tp.elementAt(i);

			// skip profiles from or owned by the account id
			if ((profile.getOwnerId() != accountId) &&
				(!profile.hasRecentId(accountId)))
				myTransientProfiles.addElement(profile);
		}

		int userProfilesSize = myUserProfiles.size();
		int transientProfilesSize = myTransientProfiles.size();
		// writeByte keeps only the low 8 bits, so 300 profiles would be announced as 44 while all
		// 300 are still written.
		dos.writeByte(userProfilesSize + transientProfilesSize);

		for (int i = 0 ; i < userProfilesSize ; i++)
		{
			Callback p = (Callback) myUserProfiles.elementAt(i);
			// Attachment paths are added to the caller's extras vector only for user profiles.
			if (p.getAttachmentPath() != null)
				extras.addElement(p.getAttachmentPath());

			p.writeTo(dos);
		}

		for (int i = 0 ; i < transientProfilesSize ; i++)
			((Callback) myTransientProfiles.elementAt(i)).writeTo(dos);

		byte[] arr = baos.toByteArray();

		dos.close();
		baos.close();

		return arr;
	}

	/**
	 * After stamping, a later serialize for the same account skips these profiles; with accountId
	 * -1 no id is added, yet the dirty flags and pleexos.markChanged still happen.
	 */
	public synchronized void stampOwner(int accountId)
	{
		// stamp user profiles not owned by the account
		Vector profiles = getUserProfiles();
		int size = profiles.size();
		for (int i = 0 ; i < size ; i++)
		{
			Callback p = (Callback) profiles.elementAt(i);
			if (!p.hasRecentId(accountId))
			{
				if (accountId != -1)
					p.addRecentId(accountId);

				pleexos.markChanged();
                userProfilesDirty = true;
			}
		}

		// stamp transient profiles not owned by the account
		profiles = getTransientProfiles();
		size = profiles.size();
		for (int i = 0 ; i < size ; i++)
		{
			Callback p = (Callback) profiles.elementAt(i);
			if (!p.hasRecentId(accountId))
			{
				if (accountId != -1)
					p.addRecentId(accountId);

				pleexos.markChanged();
                transientProfilesDirty = true;
			}
		}
	}

	/**
	 * Deserializes received profiles, adds the new ones as transient
	 * profiles and returns them along with those matching a user profile
	 */
	public synchronized Vector[] deserialize(byte[] data, int accountId) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		// Computed once before the import, so profiles added during this call do not change the
		// lock check below.
		boolean hasActiveProfiles = hasActiveProfileFor(accountId);

		// read() returns an unsigned byte from 0 to 255, or -1 on empty data, in which case the
		// loop does not run.
		int count = (int) dis.read();
		Vector[] allMatches = new Vector[2];
		Vector importedProfiles = new Vector();
		Vector matches = null;
		for (int i = 0 ; i < count ; i++)
		{
			Callback p = new Callback();
			if (p.readIfSameSchema(dis))
			{
				// When the account already has an unlocked profile here, its locked profiles are
				// skipped.
				if (hasActiveProfiles && (accountId == p.getOwnerId()) && p.isLocked())
					continue;
				
				if (addTransientProfile(p))
				{
					// Stamping the sender's id keeps serialize from sending this profile back to
					// that account.
					p.addRecentId(accountId);
					importedProfiles.addElement(p);
					if (matchesUserProfile(p))
					{
						// matches stays null when nothing matched, so callers must check
						// allMatches[1] for null, while allMatches[0] is never null.
						if (matches == null)
							matches = new Vector();

						matches.addElement(p);
						pleexos.notifyAdded();
					}
				}
			}
		}

		dis.close();
		bais.close();
		
		allMatches[0] = importedProfiles;
		allMatches[1] = matches;

		return allMatches;
	}

	/**
	 * Saves each dirty part in turn: transient list, user list, pleexos, contact info,
	 * preferences, messages. Any IOException drops the first transient profile and recurses with
	 * n+1, which starts over from the top; the outer call then goes on with its remaining steps.
	 * The call with n equal to 3 reports code 11 through KeyRelay and saves nothing, so three
	 * failures in a row drop up to three profiles.
	 */
	private void saveWithRetry(int n)
	{
		if (n == 3)
		{
			KeyRelay.reportError((short) 11);
			return;
		}

		if (hasTransientToSend())
		{
			try
			{
				storage.save(getTransientProfiles(), "transientProfiles");
                transientProfilesDirty = false;
                // Clears the per-profile and list dirty state, so hasTransientToSend reports false
                // until something changes again.
                flushTransient();
			}
			catch (IOException ioe) {
				// drop the first transient profile and retry
				if (transientProfiles.size() != 0)
					transientProfiles.removeElementAt(0);
				saveWithRetry(n+1);
			}
		}

		if (hasUserToSend())
		{
			try
			{
				storage.save(getUserProfiles(), "userProfiles");
				flushUser();
			}
			catch (IOException ioe) {
				// drop the first transient profile and retry
				if (transientProfiles.size() != 0)
					transientProfiles.removeElementAt(0);
				saveWithRetry(n+1);
			}
		}

		if (pleexos.needsSave())
		{
			try
			{
				// beginSave and endSave bracket the write; endSave is skipped when the save
				// throws.
				pleexos.beginSave();
				storage.save(pleexos, "pleexos");
				pleexos.endSave();
			}
			catch (IOException ioe)
			{
				// drop the first transient profile and retry
				if (transientProfiles.size() != 0)
					transientProfiles.removeElementAt(0);
				saveWithRetry(n+1);
			}
		}

		if (pleexIdStore.isDirty())
		{
			try
			{
				storage.save(pleexIdStore, "pleexId");
				pleexIdStore.clearDirty();
			}
			catch (IOException ioe) {
				// drop the first transient profile and retry
				if (transientProfiles.size() != 0)
					transientProfiles.removeElementAt(0);
				saveWithRetry(n+1);
			}
		}

		if (preferences.hasChanges())
		{
			try
			{
				storage.save(preferences, "preferences");
				preferences.clearDirty();
			}
			catch (IOException ioe) {
				// drop the first transient profile and retry
				if (transientProfiles.size() != 0)
					transientProfiles.removeElementAt(0);
				saveWithRetry(n+1);
			}			
		}

		if (messages.isDirty())
		{
			try
			{
				storage.save(messages, "messages");
				messages.clearDirty();
			}
			catch (IOException ioe) {
				// drop the first transient profile and retry
				if (transientProfiles.size() != 0)
					transientProfiles.removeElementAt(0);
				saveWithRetry(n+1);
			}
		}
	}

	public synchronized void save()
	{
		saveWithRetry(0);
	}

	/**
	 * Each part is loaded only when its record store exists. A failed load of the lists, pleexos,
	 * preferences or messages deletes that store and falls back to an empty object; a failed
	 * contact info load keeps the default without deleting anything.
	 */
	public synchronized void open()
	{
		// The local copy shadows the field; the field is only set at the end.
		boolean opened = this.opened;
		if (opened)
			return;

		if (hasRecordStore("pleexId"))
		{
			try
			{
				pleexIdStore = (ContactInfo) storage.load("pleexId");
			}
			catch (IOException ioe) {
				// leave default
			}
		}
		// Marked loaded even when nothing was read, so readPleexId does not open again.
		pleexIdStore.setLoaded(true);

		if (hasRecordStore("userProfiles"))
		{
			try
			{
				// The stored object is a plain Vector, wrapped here in a new ProfileList.
				userProfiles = new ProfileList((Vector) storage.load("userProfiles"));
			}
			catch (IOException ioe)
			{
                // delete store if we have errors
                try
                {
                    RecordStore.deleteRecordStore("userProfiles");
                }
                catch (RecordStoreNotFoundException rsnfe) {} // not possible
                catch (RecordStoreException rse) {}
				userProfiles = new ProfileList();
			}
		}

		if (hasRecordStore("transientProfiles"))
		{
			try
			{
				transientProfiles = new ProfileList((Vector) storage.load("transientProfiles"));
			}
			catch (IOException ioe)
			{
                // delete store if we have errors
                try
                {
                    RecordStore.deleteRecordStore("transientProfiles");
                }
                catch (RecordStoreNotFoundException rsnfe) {} // not possible
                catch (RecordStoreException rse) {}
				transientProfiles = new ProfileList();
			}
		}

		if (hasRecordStore("pleexos"))
		{
			try
			{
				pleexos = (PleexosStore) storage.load("pleexos");
			}
			catch (IOException ioe)
			{
                // delete store if we have errors
                try
                {
                    RecordStore.deleteRecordStore("pleexos");
                }
                catch (RecordStoreNotFoundException rsnfe) {} // not possible
                catch (RecordStoreException rse) {}
				pleexos = new PleexosStore();
			}
		}

		if (hasRecordStore("preferences"))
		{
			try
			{
				preferences = (NotificationSettings) storage.load("preferences");
			}
			catch (IOException ioe)
			{
                // delete store if we have errors
                try
                {
                    RecordStore.deleteRecordStore("preferences");
                }
                catch (RecordStoreNotFoundException rsnfe) {} // not possible
                catch (RecordStoreException rse) {}
				preferences = new NotificationSettings();
			}
		}

		if (hasRecordStore("messages"))
		{
			try
			{
				messages = (AdHistory) storage.load("messages");
			}
			catch (IOException ioe)
			{
                // delete store if we have errors
                try
                {
                    RecordStore.deleteRecordStore("messages");
                }
                catch (RecordStoreNotFoundException rsnfe) {} // not possible
                catch (RecordStoreException rse) {}
				messages = new AdHistory();
			}
		}

		// Set only after every load, so a throw partway leaves the store unopened and a later call
		// tries again.
		this.opened = true;
	}

	/**
	 * Linear scan by name; when listRecordStores returns null (no stores), the result is false.
	 */
	protected boolean hasRecordStore(String name)
	{
		String[] stores = RecordStore.listRecordStores();
		if (stores != null)
			for (String store : stores)
				if (store.equals(name))
					return true;

		return false;
	}

	/**
	 * Deletes every record store the suite can list and ignores per-store failures; the in-memory
	 * instance and its flags are untouched.
	 */
	public static void deleteAllStores()
	{
		String[] stores = RecordStore.listRecordStores();
		
		if (stores == null)
			return;
		
		int l = stores.length;
		for (int i = 0 ; i < l ; i++)
		{
			try
			{
				RecordStore.deleteRecordStore(stores[i]);
			}
			catch (RecordStoreNotFoundException rsnfe) {}
			catch (RecordStoreException rse) {}
		}
	}

	public boolean needsPleexId()
	{
		if (!opened)
			open();
		
		// Opens lazily first, then reports whether the contact info sequence is -1.
		return (pleexIdStore.getSequence() == -1);
	}

	/**
	 * Opens lazily through the contact info's loaded flag; addTransientProfile uses this id to
	 * reject the profiles we own.
	 */
	public int readPleexId()
	{
		if (!pleexIdStore.isLoaded())
		{
			open();
		}
		
		return pleexIdStore.getRecordId();
	}

	/**
	 * Keeps scanning after the first hit; the result is true if any user profile matches.
	 */
	public boolean matchesUserProfile(Callback transientProfile)
	{
		boolean result = false;
		int size = userProfiles.size();
		for (int i = 0 ; i < size ; i++)
			if (((Callback) userProfiles.elementAt(i)).tryMatch(transientProfile))
				result = true;

		return result;
	}

	/**
	 * Refreshes the last contact of each transient profile that MessageSyncService has an item
	 * for, and re-sorts only under date order, where that time decides position.
	 */
	public synchronized void touchMatchedProfiles()
	{
		boolean needsSort = false;
		int size = transientProfiles.size();
		for (int i = 0 ; i < size ; i++)
		{
			Callback profile = (Callback) transientProfiles.elementAt(i);

			if (MessageSyncService.getInstance().getItem(profile.getUid()) != null)
			{
				needsSort = true;
				profile.updateLastContact(new Date());
			}
		}

		if (needsSort && preferences.isDateOrder())
			sortProfiles();
	}

	/**
	 * The sorted items go into a new ProfileList, so a vector obtained earlier from
	 * getTransientProfiles keeps the old order.
	 */
	public synchronized void sortProfiles()
	{
		if (transientProfiles.size() > 1)
		{
			Comparator comp = null;
			if (preferences.isKeyOrder())
				comp = new KeyComparator(this, null);
			else if (preferences.isDateOrder())
				comp = new DateComparator(this, null);

			Vector tp = getTransientProfiles();
			Callback[] items = new Callback[tp.size()];
			int l = items.length;
			tp.copyInto(items);
			ToStringComparator.sort(items, comp);

			transientProfiles = new ProfileList();
			for (int i = 0 ; i < l ; i++)
				transientProfiles.addElement(items[i]);
		}
	}

	/**
	 * Under key order a profile goes before the first larger key, so equal keys land after the
	 * existing ones; with keys b and d, key c goes to index 1. Otherwise it goes to the front,
	 * newest first.
	 */
	private synchronized void insertProfile(Callback profile)
	{
		if (preferences.isKeyOrder())
		{
			int size = transientProfiles.size();

			for (int i = 0 ; i < size ; i++)
			{
				Callback p = (Callback) transientProfiles.elementAt(i);
				if (p.buildKey().compareTo(profile.buildKey()) > 0)
				{
					transientProfiles.insertElementAt(profile, i);
					return;
				}
			}

			transientProfiles.addElement(profile);
		}
		else
			transientProfiles.insertElementAt(profile, 0);
	}

	/**
	 * Returns the live list, not a copy; changes through it skip the dirty flags of this class.
	 */
	public Vector getUserProfiles()
	{
		return userProfiles;
	}

	public Vector getTransientProfiles()
	{
		return transientProfiles;
	}

	/**
	 * Builds a new vector of the unlocked transient profiles in list order.
	 */
	public Vector getActiveProfiles()
	{
		Vector active = new Vector();
		
		int size = transientProfiles.size();
		for (int i = 0 ; i < size ; i++)
		{
			Callback p = (Callback) transientProfiles.elementAt(i);

			if (!p.isLocked())
				active.addElement(p);
		}
		
		return active;
	}

	public boolean hasActiveProfileFor(int accountId)
	{
		int size = transientProfiles.size();
		for (int i = 0 ; i < size ; i++)
		{
			Callback p = (Callback) transientProfiles.elementAt(i);
			if ((p.getOwnerId() == accountId) && (!p.isLocked()))
				// if we have even just one contact
				// from this account active, don't
				// add inactive ones
				return true;
		}

		return false;
	}

	/**
	 * Locked transient profiles in list order, despite the local variable's name.
	 */
	public Vector getInactiveProfiles()
	{
		Vector active = new Vector();

		int size = transientProfiles.size();
		for (int i = 0 ; i < size ; i++)
		{
			Callback p = (Callback) transientProfiles.elementAt(i);

			if (p.isLocked())
				active.addElement(p);
		}

		return active;
	}

	public PleexosStore getPleexos()
	{
		return pleexos;
	}

	/**
	 * The old store is dropped without being saved; the new one is written on the next save only
	 * if needsSave reports true.
	 */
	public void resetPleexos()
	{
		pleexos = new PleexosStore();
		pleexos.reset();
	}

	public AdHistory getMessages()
	{
		return messages;
	}

	/**
	 * True if the store flag, the list's own dirty state or any single profile is dirty.
	 */
	public boolean hasTransientToSend()
	{
        if (transientProfilesDirty || transientProfiles.isDirty())
            return true;

		int size = transientProfiles.size();
		for (int i = 0 ; i < size ; i++)
		{
			Callback p = (Callback) transientProfiles.elementAt(i);
			if (p.isDirty())
				return true;
		}

        return false;
	}

	protected void flushTransient()
	{
        transientProfilesDirty = false;

		int size = transientProfiles.size();
		for (int i = 0 ; i < size ; i++)
			((Callback) transientProfiles.elementAt(i)).clearDirty();

		transientProfiles.markClean();
	}

	/**
	 * Same three-level check as hasTransientToSend, applied to the user list.
	 */
	public boolean hasUserToSend()
	{
        if (userProfilesDirty || userProfiles.isDirty())
            return true;

		int size = userProfiles.size();
		for (int i = 0 ; i < size ; i++)
		{
			Callback p = (Callback) userProfiles.elementAt(i);
			if (p.isDirty())
				return true;
		}

        return false;
	}

	protected void flushUser()
	{
        userProfilesDirty = false;

		int size = userProfiles.size();
		for (int i = 0 ; i < size ; i++)
			((Callback) userProfiles.elementAt(i)).clearDirty();

		userProfiles.markClean();
	}

	public NotificationSettings getPreferences()
	{
		return preferences;
	}

	public ContactInfo getPleexIdStore()
	{
		return pleexIdStore;
	}
}
