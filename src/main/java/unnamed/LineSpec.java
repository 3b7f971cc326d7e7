/*
 * Element that draws a rectangular outline weight pixels thick, growing inward with one nested
 * rectangle per extra pixel.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class LineSpec extends Element {
    protected int borderColor;

	public LineSpec(int color, int stroke)
	{
		this.borderColor = color;
		this.weight = stroke;
	}

	public void paint (int x, int y, int width, int height, Graphics g)
	{
		// drawRect covers width+1 pixels; at weight 3 on 20 by 10, rings are 19x9, then 15x5 inset
		// 2, 17x7 inset 1.
		width--;
		height--;

		g.setColor(borderColor);
		g.drawRect(x, y, width, height);

		if (weight > 1)
		{
			for (int i = weight - 1;i > 0;i--)
				g.drawRect(x + i, y + i, width - (i << 1), height - (i << 1));
		}
	}

	public LineSpec() {
    }

	 public void read(DataInputStream dis) throws IOException {
		super.read(dis);
		borderColor = dis.readInt();
	}

	 public void write(DataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(borderColor);
	}
}
