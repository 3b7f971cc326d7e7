package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A profile category (schema): its title, token and fields.
 *
 * The categories are read by ProfileRegistry from the resource /profiles.bin,
 * a DataOutputStream file:
 *   byte   category count, then for each category:
 *     UTF    name (title shown in the category list)
 *     long   token: category id (fits in 6 bytes, as profiles carry it) and
 *            icon name (/<token>.png)
 *     byte   version of the category's fields; profiles of another version
 *            are not read
 *     byte   field count, then for each field (FieldDefinition):
 *       byte id
 *       byte type: 0 text, 6 choice, 9 include-checkbox
 *       byte subtype (include-checkbox): 2 phone, 3 email, 4 blog; else 0
 *       UTF  label
 *       byte flags: 1 matchable, 2 required
 *       byte weight, added to the match score when the field matches
 *       byte target count, then the target field ids (bytes): the other
 *            profile's fields this one is compared with
 *       byte option count (choice), then for each option (RecordField):
 *         UTF  label
 *         byte value (1..255; 0 means "not selected")
 *         byte accepted count, then the accepted values (bytes): the target
 *              values this option matches; none means the same value
 * The first field is a text field: the profile's ID.
 */
public class SessionInfo
{
	private String name;
	private long token;
	private int version;
	private Vector entries = new Vector();

	public void read(DataInputStream stream) throws IOException
	{
		this.name = stream.readUTF();
		this.token = stream.readLong();
		this.version = stream.read();
		int count = stream.read();
		this.entries = new Vector(count);
		for (int i = 0 ; i < count ; i++)
		{
			FieldDefinition field = new FieldDefinition();
			field.read(stream);
			this.entries.addElement(field);
		}
	}

	public String getName()
	{
		return name;
	}

	public long getToken()
	{
		return token;
	}

	public int getVersion()
	{
		return version;
	}

	public int getCount()
	{
		return entries.size();
	}

	public Vector getEntries()
	{
		return entries;
	}
}
