package unnamed;

/** The result of an address book backup: lists and contacts written. */
public class BackupStats
{
	private final int listCount;
	private final int contactCount;

	public BackupStats(int listCount, int contactCount)
	{
		this.listCount = listCount;
		this.contactCount = contactCount;
	}

	public int getListCount()
	{
		return listCount;
	}

	public int getContactCount()
	{
		return contactCount;
	}
}
