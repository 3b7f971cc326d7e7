package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The border of a style: painted around an item, inside its margins.
 */
public abstract class Element implements Persistable {

	/**
	 * the stroke width of the border
	 */
	protected int weight;

	public Element() {
	}

	public abstract void paint(int x, int y, int width, int height, Graphics g);

	public void read(DataInputStream in) throws IOException {
		weight = in.readInt();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(weight);
	}
}
