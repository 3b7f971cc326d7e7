/*
 * Component that fills a rounded rectangle with one color and saves that color and its corner arcs
 * to a data stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class CornerSpec extends Component {
    private int fillColor;
    private int arcWidth;
    private int arcHeight;

	public CornerSpec(int color, int arcWidth, int arcHeight)
	{
		this.fillColor = color;
		this.arcWidth = arcWidth;
		this.arcHeight = arcHeight;
	}

	public void paint (int x, int y, int width, int height, Graphics g)
	{
		g.setColor (fillColor);
		g.fillRoundRect (x, y, width, height, arcWidth, arcHeight);
	}

	/**
	 * No-argument form leaves fields at zero until read fills them.
	 */
	public CornerSpec() {
    }
	 /**
	  * Reads arcHeight, arcWidth, then color, mirroring write; changing either order breaks stored
	  * data.
	  */
	 public void read(DataInputStream dis) throws IOException {
		super.read(dis);
		arcHeight = dis.readInt();
		arcWidth = dis.readInt();
		fillColor = dis.readInt();
	}

	 public void write(DataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(arcHeight);
		dos.writeInt(arcWidth);
		dos.writeInt(fillColor);
	}
}
