package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The background of a style: paints the area of an item behind its content.
 */
public abstract class Component implements Persistable {

	/**
	 * width of the border line drawn by the background, if it draws one
	 */
	protected int borderWidth;

	public Component() {
	}

	public abstract void paint(int x, int y, int width, int height, Graphics g);

	/**
	 * Reads in the same order write stores: one int, the border width. Subclasses that add fields
	 * must keep this order in both methods.
	 */
	public void read(DataInputStream in) throws IOException {
		borderWidth = in.readInt();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(borderWidth);
	}
}
