package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The soft key bar at the bottom of a form: the label of the left soft key command (or "Options" when
 * several commands share the left key) and of the right soft key command. Creating a bar for a form
 * makes it the form's bar.
 */
public class MenuBase extends FormItem {

	protected final FormBase screen;

	public MenuBase(FormBase screen, PropertyBag style) {
		// Layout 0x800 stretches the bar to the full width. Appearance 0 keeps it plain, so it
		// never takes the focus.
		super(null, 0x800, 0, style);
		this.screen = screen;
		this.form = screen;
		// The new bar replaces any bar the screen had.
		screen.menuBar = this;
	}

	private Font labelFont(PropertyBag labelStyle) {
		if (labelStyle != null && labelStyle.font != null) {
			return labelStyle.font;
		}
		return Font.getDefaultFont();
	}

	/**
	 * The text shown for the left soft key, null if none.
	 */
	String getLeftLabel() {
		// While the menu is open, the soft keys select and cancel, matching
		// FormBase.handleMenuKey.
		if (screen.menuOpen) {
			return "Select";
		}
		int count = screen.leftCommands.size();
		if (count == 1) {
			return ((Command) screen.leftCommands.elementAt(0)).getLabel();
		}
		return (count > 1) ? "Options" : null;
	}

	/**
	 * The text shown for the right soft key, null if none.
	 */
	String getRightLabel() {
		if (screen.menuOpen) {
			return "Cancel";
		}
		return (screen.rightCommand != null) ? screen.rightCommand.getLabel() : null;
	}

	protected void layoutContent(int firstLineWidth, int availWidth) {
		int left = labelFont(StyleRegistry.leftCommandStyle).getHeight();
		int right = labelFont(StyleRegistry.rightCommandStyle).getHeight();
		width = availWidth;
		// The bar is as tall as the taller of the two label fonts; setSize adds the box around it.
		height = (left > right) ? left : right;
	}

	protected void paintContent(int x, int y, int left, int right, Graphics g) {
		String leftLabel = getLeftLabel();
		if (leftLabel != null) {
			PropertyBag leftStyle = StyleRegistry.leftCommandStyle;
			g.setFont(labelFont(leftStyle));
			g.setColor(leftStyle.getFontColor());
			// The left label starts at the content's left edge, and the right label is anchored to
			// its right edge.
			g.drawString(leftLabel, left, y, Graphics.LEFT | Graphics.TOP);
		}
		String rightLabel = getRightLabel();
		if (rightLabel != null) {
			PropertyBag rightStyle = StyleRegistry.rightCommandStyle;
			g.setFont(labelFont(rightStyle));
			g.setColor(rightStyle.getFontColor());
			g.drawString(rightLabel, right, y, Graphics.RIGHT | Graphics.TOP);
		}
	}

	protected String getTypeName() {
		return "menubar";
	}
}
