/*
 * Holds FieldEntry attributes decoded from a framed stream and looks them up by name and type.
 * readAttributes reads a two-byte length, that many payload bytes and one trailing byte that must
 * be 10, then parses the payload into entries. getInt and getString go through findAttribute.
 * writeAttributes writes only the entries, in insertion order, with no length or trailing byte.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class AttributeList
{
	private Vector attributes;

	protected AttributeList ()
	{
		attributes = new Vector ();
	}

	protected void addAttribute (FieldEntry attribute)
	{
		attributes.addElement (attribute);
	}

	protected void readAttributes (InputStream is) throws IOException
	{
		ByteArrayInputStream bais = null;
		int action = -1;

		try
		{
			DataInputStream in = new DataInputStream (is);
			byte[] lb = new byte[2];
			in.readFully (lb);
			short length = ByteUtil.readShort (lb, 0);
			if (length > 0)
			{
				byte[] d = new byte[length];
				in.readFully (d);
				bais = new ByteArrayInputStream (d);
				action = is.read ();
			}
		}
		catch (IOException e)
		{
			// a read failure is reported by the header check below
		}
		finally
		{
			// A failed read, a length of zero or less, or a trailing byte other than 10 all end
			// here; the swallowed IOException surfaces only as this exception.
			if (bais == null || action != 10)
				throw new IOException ("Invalid response header");
		}

		DataInputStream dis = new DataInputStream (bais);
		// Each entry is a readUTF name, a type byte, then data: 1, 4 or 8 bytes for types 1, 3 and
		// 4, or a two-byte length plus that many bytes for type 8. An EOFException from any read
		// ends parsing and keeps the entries already added.
		while (true)
		{
			try
			{
				/* Get field name and type of this entry. */
				String name = dis.readUTF ();
				byte type = dis.readByte ();

				switch (type)
				{
					case 1:
					{
						byte[] data = new byte[1];
						dis.read (data, 0, 1);

						addAttribute (new FieldEntry (name, type, data));

						break;
					}
					case 3:
					{
						byte[] data = new byte[4];
						dis.read (data, 0, 4);

						addAttribute (new FieldEntry (name, type, data));

						break;
					}
					case 4:
					{
						byte[] data = new byte[8];
						dis.read (data, 0, 8);

						addAttribute (new FieldEntry (name, type, data));

						break;
					}
					case 8:
					{
						short length = dis.readShort ();

						byte[] data = new byte[length];
						dis.read (data, 0, length);

						addAttribute (new FieldEntry (name, type, data));

						break;
					}
					default:
						throw new IOException ("Unknown attribute type");
	                }
            }
	        catch (EOFException e)
            {
                return;
            }


	        /*
			* It doesn't matter if we get an EOFException. The point
			* is that we read all that we could read.
			*/
	   }
	}
	protected void writeAttributes (OutputStream os) throws IOException
	{
		DataOutputStream dos = new DataOutputStream (os);

		for (int i = 0,count = attributes.size ();i < count;i++)
		{
			FieldEntry attribute = (FieldEntry) attributes.elementAt (i);

			attribute.write (dos);
		}
	}

	/**
	 * Returns the first entry matching both name and type, so an entry with the right name but
	 * another type is passed over; no match throws TaskException.
	 */
	protected FieldEntry findAttribute (String name, byte type) throws TaskException
	{
		for (int i = 0,count = attributes.size ();i < count;i++)
		{
			FieldEntry attribute = (FieldEntry) attributes.elementAt (i);

			if (name.compareTo (attribute.name) == 0 && type == attribute.type)
				return attribute;
		}

		throw new TaskException ();
	}

	protected int getInt (String name) throws TaskException
	{
		return findAttribute (name, (byte) 3).getInt ();
	}

	protected String getString (String name) throws TaskException
	{
		FieldEntry attribute = findAttribute (name, (byte) 8);

		try
		{
			return attribute.getString ();
		}
		catch (UnsupportedEncodingException e)
		{
			throw new TaskException ();
		}
	}
}
