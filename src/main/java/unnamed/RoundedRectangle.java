/*
 * Paints a rounded rectangle in a fill color with a border of nested outlines, and saves and
 * restores its arcs and colors after the Component data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class RoundedRectangle extends Component
{

	private int fillColor;

	private int arcWidth;

	private int arcHeight;

	private int borderColor;

	public RoundedRectangle(int color, int arcW, int arcH, int borderColor, int borderWidth)
	{
		super();
		this.fillColor = color;
		this.arcWidth = arcW;
		this.arcHeight = arcH;
		this.borderColor = borderColor;
		this.borderWidth = borderWidth;
	}

	public void paint(int x, int y, int width, int height, Graphics g)
	{
		g.setColor(fillColor);
		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
		// drawRoundRect covers one pixel more than its width and height, so shrinking both keeps
		// the outline inside the filled area.
		width--;
		height--;
		g.setColor(borderColor);
		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
		if (borderWidth > 1)
		{
			// Each extra ring is inset by i on every side; with borderWidth 3, rings at insets 2
			// and 1 join the outer ring at 0.
			for (int i = borderWidth - 1; i > 0; i--)
			{
				g.drawRoundRect(x + i, y + i, width - 2 * i, height - 2 * i, arcWidth, arcHeight);
			}
		}
	}

	public RoundedRectangle()
	{
		super();
	}

	public void read(DataInputStream in) throws IOException
	{
		// The fields follow the superclass data in the order arcHeight, arcWidth, borderColor,
		// fillColor, and write must keep that same order.
		super.read(in);
		arcHeight = in.readInt();
		arcWidth = in.readInt();
		borderColor = in.readInt();
		fillColor = in.readInt();
	}

	public void write(DataOutputStream out) throws IOException
	{
		super.write(out);
		out.writeInt(arcHeight);
		out.writeInt(arcWidth);
		out.writeInt(borderColor);
		out.writeInt(fillColor);
	}
}
