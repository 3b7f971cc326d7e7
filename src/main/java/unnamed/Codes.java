package unnamed;

/** Helpers for the short codes read from messages and fields. */
public class Codes
{
	/** The code without its white space (spaces, tabs, line breaks); "" for null. */
	public static String normalize(String code)
	{
		if (code == null)
			return "";
		StringBuffer s = new StringBuffer(code.length());
		for (int i = 0; i < code.length(); i++)
		{
			char c = code.charAt(i);
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
				s.append(c);
		}
		return s.toString();
	}
}
