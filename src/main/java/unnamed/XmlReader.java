package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull reader of the server's XML replies, over kXML2. Events: 1 end of
 * document, 2 start tag, 3 end tag, 4 text. Text made only of white space
 * is not reported; entities are decoded.
 */
public class XmlReader
{
	private final KXmlParser parser = new KXmlParser();

	public XmlReader(Reader reader) throws IOException
	{
		try
		{
			parser.setInput(reader);
		}
		catch (XmlPullParserException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/** Moves to the next event and returns its code. */
	public int next() throws IOException
	{
		try
		{
			int event = parser.next();
			while (event == XmlPullParser.TEXT && parser.isWhitespace())
				event = parser.next();
			return event;
		}
		catch (XmlPullParserException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/** Tag name at a start or end tag, else null. */
	public String getName()
	{
		return parser.getName();
	}

	/** Text at a text event, else null. */
	public String getValue()
	{
		return parser.getText();
	}

	/** Value of the attribute of the current start tag, null if absent. */
	public String getAttribute(String name)
	{
		return parser.getAttributeValue(null, name);
	}

	public int getAttributeCount()
	{
		int count = parser.getAttributeCount();
		return count < 0 ? 0 : count;
	}

	/** At a start tag, moves to its matching end tag; elsewhere does nothing. */
	public void skip() throws IOException
	{
		try
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
				return;
			int depth = 1;
			while (depth > 0)
			{
				int event = parser.next();
				if (event == XmlPullParser.START_TAG)
					depth++;
				else if (event == XmlPullParser.END_TAG)
					depth--;
				else if (event == XmlPullParser.END_DOCUMENT)
					return;
			}
		}
		catch (XmlPullParserException e)
		{
			throw new IOException(e.getMessage());
		}
	}
}
