/*
 * Draws a rounded outline weight pixels thick by stacking inset rounded rectangles with equal
 * arcs, and saves arcs and color after its parent's data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ShadowSpec extends Element {
    protected int borderColor;
    private int arcWidth;
    private int arcHeight;

	public ShadowSpec(int color, int stroke, int arcWidth, int arcHeight)
	{
		this.borderColor = color;
		this.weight = stroke;
		this.arcWidth = arcWidth;
		this.arcHeight = arcHeight;
	}

	public void paint (int x, int y, int width, int height, Graphics g)
	{
		g.setColor (borderColor);

		// Shrunk by one because drawRoundRect covers width+1 by height+1 pixels, keeping the
		// outline inside the box.
		width--;
		height--;

		g.drawRoundRect (x, y, width, height, arcWidth, arcHeight);

		if (weight > 1)
		{
			// Each ring is inset i pixels per side, so its width drops by 2i.
			for (int i = weight - 1;i > 0;i--)
			{
				g.drawRoundRect (x + i, y + i, width - (i << 1), height - (i << 1), arcWidth, arcHeight);
			}
		}
	}

	public ShadowSpec() {
    }
    public void read(DataInputStream dis) throws IOException {
		super.read(dis);
		arcHeight = dis.readInt();
		arcWidth = dis.readInt();
		borderColor = dis.readInt();
	}

    public void write(DataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(arcHeight);
		dos.writeInt(arcWidth);
		dos.writeInt(borderColor);
	}

}
