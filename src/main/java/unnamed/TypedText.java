/*
 * Holds a text string with an integer type and two counters, and saves or loads them as type,
 * text, hit count, then use count; read must keep that order to match write.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TypedText implements Persistable
{
	private String text;

	private int type;

	private int useCount;

	private int hitCount;

	/**
	 * Leaves text null and type zero, so the object is meant to be filled by read.
	 */
	public TypedText()
	{
		hitCount = 0;
	}

	public TypedText(String text, int type)
	{
		this.text = text;
		this.type = type;
		useCount = 0;
		hitCount = 0;
	}

	public String getText()
	{
		// Both counters rise on each call, so they stay equal unless read loads differing values.
		hitCount++;
		useCount++;
		return text;
	}

	public void read(DataInputStream input) throws IOException
	{
		type = input.readInt();
		text = (String) Serializer.readObject(input);
		hitCount = input.readInt();
		useCount = input.readInt();
	}

	public void write(DataOutputStream output) throws IOException
	{
		output.writeInt(type);
		Serializer.writeObject(text, output);
		output.writeInt(hitCount);
		output.writeInt(useCount);
	}
}
