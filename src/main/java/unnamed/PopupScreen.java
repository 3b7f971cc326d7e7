package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A caption with an icon beside it; it is what a closed popup choice group shows (its selected caption
 * and a down arrow), and the base of the list entries.
 */
public class PopupScreen extends TextItem {

	/** the gap between the icon and the caption */
	private static final int ICON_GAP = 2;

	protected Image icon;
	/** Graphics.LEFT (the icon before the caption) or Graphics.RIGHT (at the right border) */
	protected int imageAlign = Graphics.LEFT;

	public PopupScreen(String text, Image icon, PropertyBag style) {
		super(null, text, 0, style);
		this.icon = icon;
	}

	public Image getIcon() {
		return icon;
	}

	public void setImage(Image icon) {
		this.icon = icon;
		invalidate();
	}

	public void setImageAlign(int imageAlign) {
		this.imageAlign = imageAlign;
		invalidate();
	}

	protected void layoutContent(int firstLineWidth, int availWidth) {
		int iconWidth = (icon != null) ? icon.getWidth() + ICON_GAP : 0;
		if (text != null) {
			super.layoutContent(firstLineWidth - iconWidth, availWidth - iconWidth);
		} else {
			width = 0;
			height = 0;
		}
		if (icon != null) {
			width += iconWidth;
			if (icon.getHeight() > height) {
				height = icon.getHeight();
			}
		}
		if (imageAlign == Graphics.RIGHT && icon != null) {
			width = availWidth;
		}
	}

	public void paintContent(int x, int y, int left, int right, Graphics g) {
		if (icon != null) {
			if (imageAlign == Graphics.RIGHT) {
				g.drawImage(icon, right, y, Graphics.RIGHT | Graphics.TOP);
				right -= icon.getWidth() + ICON_GAP;
			} else {
				g.drawImage(icon, x, y, Graphics.LEFT | Graphics.TOP);
				x += icon.getWidth() + ICON_GAP;
				left += icon.getWidth() + ICON_GAP;
			}
		}
		if (text != null && lines != null) {
			super.paintContent(x, y, left, right, g);
		}
	}

	protected String getTypeName() {
		return "icon";
	}
}
