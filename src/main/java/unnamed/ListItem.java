package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An entry of a choice group or menu list: icon and text, with a radio button (exclusive choice) or a
 * check box (multiple choice) when it has no icon.
 */
public class ListItem extends PopupScreen {

	/** size of the radio button or check box */
	private static final int BOX_SIZE = 10;
	private static final int BOX_GAP = 3;

	protected boolean selected;

	public ListItem(String text, Image icon, int choiceType) {
		this(text, icon, choiceType, null);
	}

	public ListItem(String text, Image icon, int choiceType, PropertyBag style) {
		super(text, icon, style);
		appearanceMode = choiceType;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}

	/**
	 * True when the entry shows a radio button or check box (a check box even beside an icon).
	 */
	private boolean hasBox() {
		return (icon == null && appearanceMode == 1) || appearanceMode == 2;
	}

	protected void layoutContent(int firstLineWidth, int availWidth) {
		int box = hasBox() ? BOX_SIZE + BOX_GAP : 0;
		super.layoutContent(firstLineWidth - box, availWidth - box);
		width += box;
		if (box != 0 && height < BOX_SIZE) {
			height = BOX_SIZE;
		}
	}

	public void paintContent(int x, int y, int left, int right, Graphics g) {
		if (hasBox()) {
			int boxY = y + ((getTextHeight() - BOX_SIZE) >> 1);
			g.setColor(color);
			if (appearanceMode == 1) {
				g.drawArc(x, boxY, BOX_SIZE - 1, BOX_SIZE - 1, 0, 360);
				if (selected) {
					g.fillArc(x + 2, boxY + 2, BOX_SIZE - 4, BOX_SIZE - 4, 0, 360);
				}
			} else {
				g.drawRect(x, boxY, BOX_SIZE - 1, BOX_SIZE - 1);
				if (selected) {
					g.drawLine(x + 2, boxY + 4, x + 4, boxY + 7);
					g.drawLine(x + 4, boxY + 7, x + 8, boxY + 1);
				}
			}
			x += BOX_SIZE + BOX_GAP;
			left += BOX_SIZE + BOX_GAP;
		}
		super.paintContent(x, y, left, right, g);
	}

	protected String getTypeName() {
		return "listitem";
	}
}
