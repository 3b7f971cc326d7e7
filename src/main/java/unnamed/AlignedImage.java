package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  A component that displays an image
 *
 */
public class AlignedImage extends Component {

	private Image image;

	private int fillColor;

	private boolean loaded;

	/**
	 * url from which to load the image
	 */
	private String imagePath;

	/**
	 * image alignment flags.
	 */
	private int alignment;

	private boolean centered;

	/**
	 * the x offset of the image source from the topleft corner of the draw area
	 */
	private int offsetX, offsetY;

	/**
	 * Creates an image component filling the given area with a solid color.
	 * 
	 * @param fillColor
	 *            the color to fill the the image
	 * @param imagePath
	 *            the image path
	 * @param alignment
	 *            image alignment flags within display rectangle
	 * @param offsetX
	 *            the x offset of the image source from the topleft corner of
	 *            the draw area
	 * @param offsetY
	 *            the y offset of the image source from the topleft corner of
	 *            the draw area
	 */
	public AlignedImage(int fillColor, String imagePath, int alignment,
			int offsetX, int offsetY) {
		super();
		this.fillColor = fillColor;
		this.imagePath = imagePath;
		this.alignment = alignment;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		// Only the exact VCENTER|HCENTER pair takes the centered path. Other mixes go through the
		// per-axis checks in paint().
		this.centered = alignment == (Graphics.VCENTER | Graphics.HCENTER);
		loaded = (imagePath == null);
	}

	public void paint(int x, int y, int dw, int dh, Graphics g) {
		if (!loaded) {
			try {
				image = StyleRegistry.loadImage(imagePath, this, false);
			} catch (IOException ioe) {
				/*
				 * ignored; the image stays unset
				 */
			}
			// Set even when loading failed, so a missing image is not retried on every paint, only
			// after releaseImage().
			loaded = true;
		}
		// -1 means no background fill.
		if (fillColor != -1) {
			g.setColor(fillColor);
			g.fillRect(x, y, dw, dh);
		}
		x += offsetX;
		y += offsetY;
		if (image != null) {
			if (centered) {
				x += dw / 2;
				y += dh / 2;
				g.drawImage(image, x, y, Graphics.VCENTER | Graphics.HCENTER);
			} else {
				// Moves the anchor to the matching point of the area. For example, RIGHT with x=10
				// and dw=100 anchors at 110, so the image's right edge meets the area's right
				// edge.
				if ((alignment & Graphics.HCENTER) == Graphics.HCENTER) {
					x += dw / 2;
				} else if ((alignment & Graphics.RIGHT) == Graphics.RIGHT) {
					x += dw;
				}
				if ((alignment & Graphics.VCENTER) == Graphics.VCENTER) {
					y += dh / 2;
				} else if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM) {
					y += dh;
				}
				g.drawImage(image, x, y, alignment);

			}
		}
	}

	public void releaseImage() {
		// With no path there is no source to reload from, so the image is kept.
		if (imagePath != null) {
			loaded = false;
			image = null;
		}
	}
	
	public AlignedImage(){
		
	}
	
	public void read(DataInputStream in) throws IOException{
		super.read(in);
		alignment = in.readInt();
		fillColor = in.readInt();
		centered = in.readBoolean();
		image = (Image)Serializer.readObject(in);
		imagePath = (String)Serializer.readObject(in);
		loaded = in.readBoolean();
		offsetX = in.readInt();
		offsetY = in.readInt();
	}
	
	/**
	 * Fields are written in the same order that read() expects them; change both together or
	 * stored components will not load.
	 */
	public void write(DataOutputStream out) throws IOException{
		super.write(out);
		out.writeInt(alignment);
		out.writeInt(fillColor);
		out.writeBoolean(centered);
		Serializer.writeObject(image, out);
		Serializer.writeObject(imagePath, out);
		out.writeBoolean(loaded);
		out.writeInt(offsetX);
		out.writeInt(offsetY);
	}
}
