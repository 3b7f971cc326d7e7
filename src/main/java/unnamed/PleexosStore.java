package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The points account ("Pleexos", shown as "My Zamblos"): the balance
 * confirmed by the server plus the points earned on the phone since the
 * last transmission. Kept in the RMS store "pleexos".
 */
public class PleexosStore implements Persistable
{
	private static final int VERSION = 1;

	/** points for a match with one of the user's profiles */
	private static final int MATCH_POINTS = 10;
	/** points for a new profile received */
	private static final int PROFILE_POINTS = 2;
	/** points for a profile given to an account that did not have it */
	private static final int EXCHANGE_POINTS = 1;
	/** points per started hundred contacts backed up or restored */
	private static final int CONTACT_POINTS = 5;
	/** points per contact list backed up or restored */
	private static final int LIST_POINTS = 1;

	private int balance = 0;
	private int pending = 0;

	private transient Vector listeners = new Vector();
	// changes made, changes being saved, changes saved
	private transient int changes = 0;
	private transient int saving = 0;
	private transient int saved = 0;

	public void read(DataInputStream in) throws IOException
	{
		in.readByte(); // version
		balance = in.readInt();
		pending = in.readInt();
	}

	public void write(DataOutputStream out) throws IOException
	{
		out.writeByte(VERSION);
		out.writeInt(balance);
		out.writeInt(pending);
	}

	public void addListener(Listener listener)
	{
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	private void changed(int oldTotal)
	{
		changes++;
		int newTotal = getTotalPleexos();
		if (newTotal != oldTotal)
			for (int i = 0 ; i < listeners.size() ; i++)
				((Listener) listeners.elementAt(i)).onChanged(oldTotal, newTotal);
	}

	private int earn(int points)
	{
		int oldTotal = getTotalPleexos();
		pending += points;
		changed(oldTotal);
		return points;
	}

	/** a received profile matches one of the user's profiles */
	public void notifyAdded()
	{
		earn(MATCH_POINTS);
	}

	/** a profile new to this phone was received */
	public void touch()
	{
		earn(PROFILE_POINTS);
	}

	/** one of our profiles was given to an account that did not have it */
	public void markChanged()
	{
		earn(EXCHANGE_POINTS);
	}

	/** points for an address book backup; 0 if nothing was backed up */
	public int saveStats(BackupStats stats)
	{
		if (stats.getContactCount() == 0)
			return 0;

		return earn(contactPoints(stats.getContactCount(), stats.getListCount()));
	}

	/** points for an address book restore; 0 if nothing was restored */
	public int award(int restoredContacts, int lists)
	{
		if (restoredContacts == 0)
			return 0;

		return earn(contactPoints(restoredContacts, lists));
	}

	private static int contactPoints(int contacts, int lists)
	{
		return ((contacts + 99) / 100) * CONTACT_POINTS + lists * LIST_POINTS;
	}

	/**
	 * The balance the server holds for the account (at account creation,
	 * or after the pending points were sent): the pending points are in it.
	 */
	public void setBalance(int balance)
	{
		int oldTotal = getTotalPleexos();
		this.balance = balance;
		this.pending = 0;
		changed(oldTotal);
	}

	public void reset()
	{
		int oldTotal = getTotalPleexos();
		balance = 0;
		pending = 0;
		changed(oldTotal);
	}

	public int getTotalPleexos()
	{
		return balance + pending;
	}

	public int getPendingPleexos()
	{
		return pending;
	}

	public boolean hasPleexosToSend()
	{
		return pending > 0;
	}

	public boolean needsSave()
	{
		return changes != saved;
	}

	public void beginSave()
	{
		saving = changes;
	}

	/** changes made while saving stay to be saved */
	public void endSave()
	{
		saved = saving;
	}
}
