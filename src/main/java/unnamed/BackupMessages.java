/*
 * Builds backup and restore messages by interleaving fixed text fragments with caller arguments.
 * format picks a template by index 0 to 2. It can reorder the arguments through argOrder, but
 * every argOrder entry is left null, so the arguments are always used in the order given.
 */
package unnamed;

public final class BackupMessages {

	public static final String TEXT_1 = null;
	public static final String TEXT_2 = null;
	public static final String TEXT_3 = null;
	public static final String TEXT_4 = null;

	private static short[][] argOrder;

	private static String[][] templates;
	static {
		argOrder = new short[3][];
		templates = new String[3][];
		templates[0] = new String[] { "Restoring your address book...\nProcessed ",
				" contacts out of ", "." };
		templates[1] = new String[] {
				"For compatibility reasons your address book could not be fully restored.\n",
				" contacts out of ",
				" have been processed.\nPlease contact us on zorvo.example." };
		templates[2] = new String[] { "Your address book has been backed-up.\nYou have earned ",
				" Zorvos.Processed ", " contacts." };
	}

	public static final String format(int idx, String[] params) {
		final short[] order = argOrder[idx];
		String[] newArgs;
		// A non-null order maps each output position to a parameter index.
		if (order != null) {
			newArgs = new String[order.length];
			for (int i = 0; i < newArgs.length; i++) {
				newArgs[i] = params[order[i]];
			}
		} else {
			newArgs = params;
		}
		final String[] parts = templates[idx];
		final StringBuffer result = new StringBuffer();
		int i = 0;
		// For example, template 0 with arguments {"5","20"} gives "Restoring your address
		// book...\nProcessed 5 contacts out of 20." Passing more arguments than the template has
		// fragments throws ArrayIndexOutOfBoundsException.
		while (i < newArgs.length) {
			result.append(parts[i]).append(newArgs[i]);
			i++;
		}
		while (i < parts.length) {
			result.append(parts[i]);
			i++;
		}
		return result.toString();
	}

}
