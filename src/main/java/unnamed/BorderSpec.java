/*
 * Paints a solid rectangle, reading its color from a ColorValue only on first paint and then
 * dropping the source.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class BorderSpec extends Component {
    private int color;
    private ColorValue colorSource;
    private boolean resolved;

	public BorderSpec(ColorValue color)
	{
		colorSource = color;
		resolved = false;
	}

	public void paint (int x, int y, int width, int height, Graphics g)
	{
		// Once resolved, later paints reuse the cached int and never consult the source again.
		if (!resolved)
		{
			color = colorSource.getColor ();

			resolved = true;
			colorSource = null;
		}

		g.setColor (color);
		g.fillRect (x, y, width, height);
	}

	public BorderSpec() {
    }

	/**
	 * Reads color, source, then the resolved flag, the same order write emits them.
	 */
	public void read(DataInputStream dis) throws IOException {
		super.read(dis);
		color = dis.readInt();
		colorSource = (ColorValue) Serializer.readObject(dis);
		resolved = dis.readBoolean();
	}

    public void write(DataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(color);
		Serializer.writeObject(colorSource, dos);
		dos.writeBoolean(resolved);
	}
}
