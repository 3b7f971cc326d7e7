package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Helper class used for serialization of various object types
 * into DataOutputStream and from DataInputStream.
 *
 * You only need to use methods provided here when serializing
 * objects that do not have their own serialization code, i.e.
 * objects that do not implement Persistable.
 *
 * To serialize such non-persistent objects, call writeObject()
 * with an object parameter and a stream as arguments, like so:
 *     Serializer.writeObject(obj, mystream);
 *
 * To deserialize any object from a stream written by writeObject(),
 * call readObject() with a stream as argument, like so:
 *     Object obj = Serializer.readObject(mystream);
 *
 * Supported object types are: any primitive and arrays of those,
 * any string or string array, StringBuffer, Date, Calendar, Random,
 * Vector, Hashtable, Image, Font, Command, and any object implementing
 * Persistable.
 */

public final class Serializer
{
	/**
	 * Only static methods are provided; no instances are created.
	 */
	private Serializer()
	{
	}

	/**
	 * Serializes object of different primitive types to the given stream,
	 * where object parameter is one of the following:
	 *
	 * - One of primitive wrappers: Byte, Short, Integer, Long, Double, Float, Character, Boolean
	 * - Primitive array
	 * - String, String[] or StringBuffer
	 * - Date, Calendar, Random
	 * - Vector, Hashtable, Object[]
	 * - One of MIDP types: Image, Font, Command
	 * - Any Persistable object or array.
	 *
	 * If you try to serialize any other object, then IOException is thrown
	 * (undeclared).
	 *
	 * Method writes an extra version byte at the start of the data.
	 *
	 * null references are acceptable, but type of object won't
	 * be saved.
	 */

	public static void writeObject(Object object, DataOutputStream out)
	{
		try {
		// Version
		out.writeByte(0x01);

		// Now maybe a null reference
		boolean isNull = (object == null);
		out.writeBoolean(isNull);
		if (isNull) return;

		// Write type tag first
		if (object instanceof Persistable) {
			out.writeByte(0x0);
			// Write class too, for reconstruction
			out.writeUTF(object.getClass().getName());
			// Use this object now to write
			Persistable p = (Persistable)object;
			p.write(out);
		}
		else if (object instanceof Persistable[]) {
			out.writeByte(0x01);
			// Extract array class name
			String name = object.getClass().getName();
			int pos = name.lastIndexOf('[');
			// Strips the array prefix and trailing ';' from the class name; for "[Lunnamed.Foo;"
			// the last '[' is at 0, so substring(2, 13) gives "unnamed.Foo".
			name = name.substring(pos + 2, name.length() - 1);
			out.writeUTF(name);

			Persistable[] list = (Persistable[])object;
			out.writeInt(list.length);
			// Each element is preceded by a class id: 0 means a class name follows and takes the
			// next id, counting from 1 in order of first appearance. readObject relies on this
			// numbering through reg[id - 1].
			Hashtable classes = new Hashtable(); // Mapping of class=>id
			Class lastClass = null;
			byte lastId = 0, nextId = 0;
			for (int i = 0; i < list.length; i++) {
				Persistable p = list[i];
				Class c = p.getClass();
				// This shortcut only skips the table lookup and writes the same id the table
				// holds.
				if (c == lastClass) {
					out.writeByte(lastId);
				}
				else {
					Byte id = (Byte)classes.get(c);
					if (id != null) {
						out.writeByte(id.byteValue());
					}
					else {
						out.writeByte(0);
						nextId++;
						out.writeUTF(c.getName());
						lastClass = c;
						lastId = nextId;
						classes.put(c, new Byte(lastId));
					}
				}
				p.write(out);
			}
		}
		else if (object instanceof Object[] && !(object instanceof String[])) {
			out.writeByte(0x02);
			Object[] array = (Object[])object;
			out.writeInt(array.length);
			for (int i = 0; i < array.length; i++) {
				// Each element is a full record with its own version byte and null flag, so null
				// elements are allowed.
				writeObject(array[i], out);
			}
		}
		// Primitives
		else if (object instanceof Byte) {
			out.writeByte(0x03);
			out.writeByte(((Byte)object).byteValue());
		}
		else if (object instanceof Short) {
			out.writeByte(0x04);
			out.writeShort(((Short)object).shortValue());
		}
		else if (object instanceof Integer) {
			out.writeByte(0x05);
			out.writeInt(((Integer)object).intValue());
		}
		else if (object instanceof Long) {
			out.writeByte(0x06);
			out.writeLong(((Long)object).longValue());
		}
		else if (object instanceof Float) {
			out.writeByte(0x07);
			out.writeFloat(((Float)object).floatValue());
		}
		else if (object instanceof Double) {
			out.writeByte(0x08);
			out.writeDouble(((Double)object).doubleValue());
		}
		else if (object instanceof String) {
			out.writeByte(0x09);
			out.writeUTF((String)object);
		}
		else if (object instanceof StringBuffer) {
			out.writeByte(0x0a);
			out.writeUTF(((StringBuffer)object).toString());
		}
		else if (object instanceof Character) {
			out.writeByte(0x0b);
			out.writeChar(((Character)object).charValue());
		}
		else if (object instanceof Boolean) {
			out.writeByte(0x0c);
			out.writeBoolean(((Boolean)object).booleanValue());
		}
		// Date and time
		else if (object instanceof Date) {
			out.writeByte(0x0d);
			out.writeLong(((Date)object).getTime());
		}
		else if (object instanceof Calendar) {
			out.writeByte(0x0e);
			// Only the instant is stored; the reader fills a default Calendar instance, so the
			// original time zone is not kept.
			out.writeLong(((Calendar)object).getTime().getTime());
		}
		// Some stuff
		else if (object instanceof Random) {
			// Only the tag is stored, so the seed and state are lost; the reader builds a fresh
			// Random.
			out.writeByte(0x0f);
		}
		else if (object instanceof Hashtable) {
			out.writeByte(0x10);
			Hashtable h = (Hashtable)object;
			out.writeInt(h.size());
			Enumeration keys = h.keys();
			while (keys.hasMoreElements()) {
				Object k = keys.nextElement();
				Object v = h.get(k);
				writeObject(k, out);
				writeObject(v, out);
			}
		}
		else if (object instanceof Vector) {
			// Stack is tested first because it is also a Vector; the reader recreates the matching
			// type.
			if (object instanceof Stack) {
				out.writeByte(0x11);
			} else {
				out.writeByte(0x12);
			}
			Vector v = (Vector)object;
			int size = v.size();
			out.writeInt(size);
			for (int i = 0; i < size; i++) {
				Object o = v.elementAt(i);
				writeObject(o, out);
			}
		}
		// MIDP Stuff
		else if (object instanceof Image) {
			out.writeByte(0x13);
			Image img = (Image)object;
			// Sub-tag 0 means raw ARGB ints. For a 10x20 image that is 200 ints, 800 bytes after
			// the tag, sub-tag and two dimension ints.
			out.writeByte(0x00); // Raw RGB Image
			int width = img.getWidth();
			int height = img.getHeight();
			// Write width, height and RGB data
			out.writeInt(width);
			out.writeInt(height);
			int[] rgb = new int[width * height];
			img.getRGB(rgb, 0, width, 0, 0, width, height);
			for (int i = 0; i < rgb.length; i++) {
				out.writeInt(rgb[i]);
			}
		}
		else if (object instanceof Font) {
			out.writeByte(0x14);
			Font f = (Font)object;
			out.writeInt(f.getFace());
			out.writeInt(f.getStyle());
			out.writeInt(f.getSize());
		}
		else if (object instanceof Command) {
			out.writeByte(0x15);
			Command c = (Command)object;
			out.writeInt(c.getCommandType());
			out.writeInt(c.getPriority());
			out.writeUTF(c.getLabel());
		}
		// Primitive arrays
		else if (object instanceof byte[]) {
			out.writeByte(0x16);
			byte[] arr = (byte[])object;
			out.writeInt(arr.length);
			out.write(arr, 0, arr.length);
		}
		else if (object instanceof short[]) {
			out.writeByte(0x17);
			short[] arr = (short[])object;
			out.writeInt(arr.length);
			for (int i = 0; i < arr.length; i++) out.writeShort(arr[i]);
		}
		else if (object instanceof int[]) {
			out.writeByte(0x18);
			int[] arr = (int[])object;
			out.writeInt(arr.length);
			for (int i = 0; i < arr.length; i++) out.writeInt(arr[i]);
		}
		else if (object instanceof long[]) {
			out.writeByte(0x19);
			long[] arr = (long[])object;
			out.writeInt(arr.length);
			for (int i = 0; i < arr.length; i++) out.writeLong(arr[i]);
		}
		else if (object instanceof float[]) {
			out.writeByte(0x1a);
			float[] arr = (float[])object;
			out.writeInt(arr.length);
			for (int i = 0; i < arr.length; i++) out.writeFloat(arr[i]);
		}
		else if (object instanceof double[]) {
			out.writeByte(0x1b);
			double[] arr = (double[])object;
			out.writeInt(arr.length);
			for (int i = 0; i < arr.length; i++) out.writeDouble(arr[i]);
		}
		else if (object instanceof char[]) {
			out.writeByte(0x1c);
			char[] arr = (char[])object;
			out.writeInt(arr.length);
			for (int i = 0; i < arr.length; i++) out.writeChar(arr[i]);
		}
		else if (object instanceof boolean[]) {
			out.writeByte(0x1d);
			boolean[] arr = (boolean[])object;
			out.writeInt(arr.length);
			for (int i = 0; i < arr.length; i++) out.writeBoolean(arr[i]);
		}
		// string array
		else if (object instanceof String[]) {
			out.writeByte(0x1e);
			String[] arr = (String[])object;
			out.writeInt(arr.length);
			for (int i = 0; i < arr.length; i++) out.writeUTF(arr[i]);
		}
		else {
			throw new IOException("Cannot serialize " + object.getClass().getName());
		}
		} catch (IOException ex) { throw rethrowUnchecked(ex); } // Bypass exception
	}

	/**
	 * Deserializes primitive or any encoded object
	 * from the given data stream.
	 * The data must have been written by writeObject().
	 *
	 * If contents of the stream cannot be deserialized,
	 * then IOException is thrown (undeclared).
	 *
	 * First byte read from the stream is the version number.
	 */

	public static Object readObject(DataInputStream in)
	{
		try {
		// Skip version number
		in.readByte();

		boolean isNull = in.readBoolean();
		if (isNull) return null;

		// Next byte defines saved type
		byte type = in.readByte();
		switch (type) {
			// The class must have a public no-argument constructor; any reflection failure is
			// rethrown as IOException.
			case 0x00:
			// Get the name of class
			String s = in.readUTF();
			Persistable obj;
			try {
				// Instantiate a new object
				obj = (Persistable)Class.forName(s).newInstance();
			}
			catch (Exception e) { throw new IOException(e.toString()); }
			// Call its read() method
			obj.read(in);
			return obj;

			case 0x01:
			// Array class name, not needed for reading
			in.readUTF();
			int len = in.readInt();
			Persistable[] list = new Persistable[len];
			// The class table starts with room for at most 7 entries and grows by 7 whenever a new
			// class id would not fit.
			Class[] reg = new Class[len < 7 ? len : 7];
			byte lastId = 0;
			for (int i = 0; i < list.length; i++) {
				byte id = in.readByte();
				Class cls;
				if (id == 0x0) {
					String name = in.readUTF();
					try { cls = Class.forName(name); }
					catch (ClassNotFoundException ex) { throw new IOException(ex.toString()); }
					if (lastId >= reg.length) {
						Class[] temp = new Class[reg.length + 7];
						System.arraycopy(reg, 0, temp, 0, reg.length);
						reg = temp;
					}
					reg[lastId++] = cls;
				}
				else { cls = reg[id - 1]; }
				try {
					Object o = cls.newInstance();
					Persistable p = (Persistable)o;
					p.read(in);
					list[i] = p;
				}
				catch (Exception ex) { throw new IOException(ex.toString()); }
			}
			return list;

			case 0x02:
			Object[] array = new Object[in.readInt()];
			for (int i = 0; i < array.length; i++) {
				array[i] = readObject(in);
			}
			return array;

			case 0x03: return new Byte(in.readByte());
			case 0x04: return new Short(in.readShort());
			case 0x05: return new Integer(in.readInt());
			case 0x06: return new Long(in.readLong());
			case 0x07: return new Float(in.readFloat());
			case 0x08: return new Double(in.readDouble());
			case 0x09: return in.readUTF();
			case 0x0a: return new StringBuffer(in.readUTF());
			case 0x0b: return new Character(in.readChar());
			case 0x0c: return new Boolean(in.readBoolean());
			case 0x0d: return new Date(in.readLong());
			case 0x0e:
				Calendar cal = Calendar.getInstance();
				Date date = new Date(in.readLong());
				cal.setTime(date);
				return cal;

			case 0x0f: return new Random();
			case 0x10:
			int size = in.readInt();
			Hashtable h = new Hashtable(size);
			for (int i = 0; i < size; i++) {
				Object k = readObject(in);
				Object v = readObject(in);
				h.put(k, v);
			}
			return h;

			// Both list tags share this code; the size is used as initial capacity only for
			// Vector.
			case 0x12:
			case 0x11:
			size = in.readInt();
			Vector v;
			if (type == 0x11) {
				v = new Stack();
			} else {
				v = new Vector(size);
			}
			for (int i = 0; i < size; i++) {
				Object o = readObject(in);
				v.addElement(o);
			}
			return v;

			case 0x13:
			type = in.readByte(); // Type of image
			if (type == 0x00) {
				int width = in.readInt();
				int height = in.readInt();
				int[] rgb = new int[width * height];
				for (int i = 0; i < rgb.length; i++) {
					rgb[i] = in.readInt();
				}
				// processAlpha is true so the alpha channel saved by getRGB is kept.
				return Image.createRGBImage(rgb, width, height, true);
			}
			// Any other type: encoded image data
			int l = in.readInt();
			byte[] imdata = new byte[l];
			in.readFully(imdata);
			Image img = Image.createImage(imdata, 0, l);
			return img;

			case 0x14:
			int face = in.readInt();
			int style = in.readInt();
			size = in.readInt();
			return Font.getFont(face, style, size);

			case 0x15:
			int cmdType = in.readInt();
			int cmdPriority = in.readInt();
			String cmdLabel = in.readUTF();
			return new Command(cmdLabel, cmdType, cmdPriority);

			case 0x16:
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return bytes;

			case 0x17:
			short[] shorts = new short[in.readInt()];
			for (int i = 0; i < shorts.length; i++) {
				shorts[i] = in.readShort();
			}
			return shorts;

			case 0x18:
			int[] ints = new int[in.readInt()];
			for (int i = 0; i < ints.length; i++) {
				ints[i] = in.readInt();
			}
			return ints;

			case 0x19:
			long[] longs = new long[in.readInt()];
			for (int i = 0; i < longs.length; i++) {
				longs[i] = in.readLong();
			}
			return longs;

			case 0x1a:
			float[] floats = new float[in.readInt()];
			for (int i = 0; i < floats.length; i++) {
				floats[i] = in.readFloat();
			}
			return floats;

			case 0x1b:
			double[] doubles = new double[in.readInt()];
			for (int i = 0; i < doubles.length; i++) {
				doubles[i] = in.readDouble();
			}
			return doubles;

			case 0x1c:
			char[] chars = new char[in.readInt()];
			for (int i = 0; i < chars.length; i++) {
				chars[i] = in.readChar();
			}
			return chars;

			case 0x1d:
			boolean[] booleans = new boolean[in.readInt()];
			for (int i = 0; i < booleans.length; i++) {
				booleans[i] = in.readBoolean();
			}
			return booleans;

			case 0x1e:
			String[] strs = new String[in.readInt()];
			for (int i = 0; i < strs.length; i++) {
				strs[i] = in.readUTF();
			}
			return strs;

			default:
			throw new IOException("Unknown type: " + type);
		} // switch

		} catch (IOException ex) { throw rethrowUnchecked(ex); } // Bypass
	}

	/** Throws the given exception without it being declared. */

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// The cast is erased, so the original checked exception is thrown unchanged. The return
		// type lets callers write "throw rethrowUnchecked(ex)" so the compiler treats the branch
		// as ending there.
		throw (T) thrown;
	}

}
