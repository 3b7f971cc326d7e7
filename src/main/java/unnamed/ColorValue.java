/*
 * Holds a color that is either a literal RGB value or, when the system flag is set, a key passed
 * to the shared Display's getColor. The resolved value can be boxed and cached, and the two fields
 * are persisted as an int followed by a boolean.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;

public class ColorValue implements Persistable {
	
	private int color;
	private boolean useSystemColor;
	/**
	 * Filled on the first asInteger call and then kept until read replaces the fields, so a system
	 * color resolved once is not looked up again through asInteger.
	 */
	private transient Integer cachedInteger;

	public ColorValue(int color, boolean useSystemColor) {
		this.color = color;
		this.useSystemColor = useSystemColor;
	}
	
	public Integer asInteger() {
		if (cachedInteger == null) {
			cachedInteger = new Integer(getColor());
		}

		return cachedInteger;
	}

	public int getColor() {
		if (!useSystemColor) {
			return color;
		}
		
		// A system key of -1 is returned unchanged without touching the Display, so it works even
		// before StyleRegistry.display is set.
		if (color == -1) {
			return -1;
		}

		Display display = StyleRegistry.display;
		if (display == null) {
			throw new IllegalStateException();
		}

		return display.getColor(color);
	}


	/**
	 * Falls back to Object's form when a system color cannot be resolved yet, so printing never
	 * throws.
	 */
	public String toString() {
		try {
			return Integer.toHexString(getColor());
		} catch (IllegalStateException e) {
			return super.toString();
		}
	}
	
	public ColorValue() {
	}

	/**
	 * Reads in the same order write uses (int, then boolean) and drops the cached Integer so the
	 * next asInteger reflects the new values.
	 */
	public void read(DataInputStream dis) throws IOException {
		color = dis.readInt();
		useSystemColor= dis.readBoolean();
		cachedInteger = null;
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(color);
		dos.writeBoolean(useSystemColor);
	}
}
