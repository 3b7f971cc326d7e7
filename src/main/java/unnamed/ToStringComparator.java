/*
 * Orders objects by comparing their toString() strings, and sorts arrays in place with a gapped
 * insertion sort driven by any supplied comparator.
 */
package unnamed;

public final class ToStringComparator implements Comparator
{
	private static final Comparator INSTANCE = new ToStringComparator();

	private ToStringComparator()
	{
	}

	public int compare(Object a, Object b)
	{
		return a.toString().compareTo(b.toString());
	}

	public static void shellSort(Object[] data, Comparator comp)
	{
		int j, gap;

		// gaps 3 then 1
		for (gap = 3; gap > 0; gap >>= 1)
		{
			for (int i = 0; i < data.length; i++)
			{
				Object val = data[i];
				// Shifts gap-spaced earlier elements right while they compare greater than val;
				// the final pass with gap 1 is a plain insertion sort, so the array ends fully
				// ordered.
				for (j = i; j >= gap && (comp.compare(data[j - gap], val) > 0); j -= gap)
					data[j] = data[j - gap];
				data[j] = val;
			}
		}
	}

	public static void sort(Object[] data, Comparator comp)
	{
		shellSort(data, comp);
	}

}
