/*
 * Splits and wraps text and performs literal substitution. wrap measures text with a MIDP Font. It
 * hands each segment too wide for the current limit to wrapSegment, which appends the resulting
 * lines to a shared ObjectList. The first line gets firstWidth and every later one wrappedWidth.
 * replace rebuilds a string through a StringBuffer, and escapeXml chains four replace calls.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class StringUtil
{
	/**
	 * Returns s itself as the only element when c never occurs; otherwise each separator closes
	 * one piece, so "a,,b," split on ',' gives "a", "", "b" and a trailing empty string.
	 */
	public static String[] split(String s, char c) {
	
		char[] chars = s.toCharArray();
		ObjectList list = null;
		int offset = 0;

		for (int n = 0; n < chars.length; n++)
		{
			if (chars[n] != c)
				continue;

			if (list == null)
				list = new ObjectList();

			list.add(new String(chars, offset, n - offset));
			offset = n + 1;
		}

		if (list == null)
			return (new String[] {
				s
			});

		list.add(new String(chars, offset, chars.length - offset));
		return (String[]) list.toArray(new String[list.size()]);
	}


	/**
	 * A non-positive width turns wrapping off and returns the text whole.
	 */
	public static String[] wrap(String s, Font font, int firstWidth, int wrappedWidth)
	{
		if (firstWidth <= 0 || wrappedWidth <= 0)
			return (new String[] {
				s
			});

		boolean hasNewlines = s.indexOf('\n') != -1;
		int len = font.stringWidth(s);
		// Text that fits and has no line breaks is returned as one line without building a list.
		if (len <= firstWidth) {
			if (!hasNewlines)
				return (new String[] {
					s
				});
		}
		ObjectList list = new ObjectList();

		if (!hasNewlines) {
			wrapSegment(s, font, len, firstWidth, wrappedWidth, list);
		} else {
			char[] chars = s.toCharArray();
			int lineIndex = 0;
			int lineNumber = 0;
			char ch = ' ';
			int offset;
			for (offset = 0; offset < chars.length; offset++) {
				int lineWidth;
				ch = chars[offset];
				// A CR ends a line only when an LF follows it; the CR is left out of the line, and
				// the LF is skipped further down.
				boolean isCR = ch == '\r' && offset < chars.length - 1 && chars[offset + 1] == 10;
				if (ch != '\n' && offset != chars.length - 1 && !isCR) {
					continue;
				}	

				lineNumber++;
				String nextLine = null;
				// At the last character with no line break after it, that character belongs to the
				// line.
				if (offset == chars.length - 1 && ch != '\n') {
					nextLine = new String(chars, lineIndex, offset + 1 - lineIndex);
				} else {
					nextLine = new String(chars, lineIndex, offset - lineIndex);
				}	
				lineWidth = font.stringWidth(nextLine);
				if (lineWidth <= firstWidth) {
					list.add(nextLine);
				} else {
					wrapSegment(nextLine, font, lineWidth, firstWidth, wrappedWidth, list);
				}	

				if (isCR) {
					offset++;
				}
				lineIndex = offset + 1;
				// Only the first line gets firstWidth; every later line uses wrappedWidth.
				firstWidth = wrappedWidth;
			}

			// When the text ends with a line break and more than one line was found, an empty last
			// line is appended.
			if (lineNumber > 1 && (ch == '\n' || ch == '\r')) {
				list.add("");
			}
		}

		return (String[]) list.toArray(new String[list.size()]);
	}

	// Breaks at the last space or tab; a line without one is cut at the width limit.
	public static void wrapSegment(String s, Font font, int segmentLen, int firstWidth, int secondWidth, ObjectList list) {
		char[] chars = s.toCharArray();
		int lineIndex = 0;
		int wordBreakOffset = -1;
		int chrWidth = 0;
		int bufWidth = 0;
		for (int i = 0; i < chars.length; i++)
		{
			char c = chars[i];
			// bufWidth is the width of the current line so far, including c.
			bufWidth += font.charWidth(c);
			if (c == '\n')
			{
				list.add(new String(chars, lineIndex, i - lineIndex));
				wordBreakOffset = -1;
				lineIndex = i + 1;
				bufWidth = 0;
				firstWidth = secondWidth;
				i = lineIndex;
			} else
			if (bufWidth >= firstWidth && i > 0)
			{
				if (wordBreakOffset == -1) {
					// a line keeps at least one character, and the first one of the new line is measured too
					if (i > lineIndex + 1)
						i--;
					list.add(new String(chars, lineIndex, i - lineIndex));
					lineIndex = i;
					bufWidth = font.charWidth(chars[i]);
				} else
				{
					// chrWidth is the width up to and including the space, so what remains is the
					// width after it: with every character 5 wide and a limit of 20, "ab cd"
					// reaches 20 at 'c', keeps 5, and emits "ab".
					bufWidth -= chrWidth;
					list.add(new String(chars, lineIndex, wordBreakOffset - lineIndex));
					lineIndex = wordBreakOffset + 1;
					wordBreakOffset = -1;
				}
				firstWidth = secondWidth;
			} else
			if (c == ' ' || c == '\t')
			{
				wordBreakOffset = i;
				chrWidth = bufWidth;
			}
		}

		// Whatever follows the last break is always added, even if it is empty.
		list.add(new String(chars, lineIndex, chars.length - lineIndex));
	
	}

	/**
	 * Replaces every non-overlapping match from left to right, so replace("aaa", "aa", "b") gives
	 * "ba"; with no match the original string is returned.
	 */
	public static String replace(String original, String search, String newTok)
	{
		int index = original.indexOf(search);
		if (index == -1)
			return original;
		StringBuffer buf = new StringBuffer();
		int offset = 0;

		do
		{
			buf.append(original.substring(offset, index)).append(newTok);
			offset = index + search.length();
			index = original.indexOf(search, offset);
		} while (index != -1);

		buf.append(original.substring(offset));
		return buf.toString();
	}

	// a value as XML text or attribute: the markup characters as entities
	public static String escapeXml(String value)
	{
		// The ampersand is replaced first; otherwise the ampersands of entities added later would
		// be escaped again, turning < into &amp;lt;.
		return replace(replace(replace(replace(value, "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), "\"", "&quot;");
	}
}
