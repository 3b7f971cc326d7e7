package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * An item of a form: lays itself out inside a given width, paints its style's background and border
 * around its content, takes keys when focused and fires its default command.
 */
public abstract class FormItem {

	/** the value of viewX while the item has no inner area to keep in view */
	static final int NO_VIEW = -9999;

	// context
	/** the form this item was added to; items inside containers find it through their parent */
	FormBase form;
	FormItem parent;
	/** the next item of the parent container */
	FormItem next;
	/** the selector name of the item in the style sheet */
	String name;
	TextItem labelItem;

	// geometry, set by the layout
	/** the full size of the item: content, padding, border, margins and label */
	public int width;
	public int height;
	/** the position of the item inside its parent's content area */
	int posX;
	int posY;
	int preferredWidth;
	int preferredHeight;
	/** the size of the content area */
	int contentHeight;
	int layoutX;
	int layoutY;
	/** the widths the item was last laid out with */
	private int lastFirstLineWidth;
	private int lastAvailWidth;
	/** the inner area (relative to the content area) the form keeps in view, viewX is NO_VIEW when none */
	int viewX = NO_VIEW;
	int viewY;
	int viewWidth;
	int viewHeight;

	// style and box
	protected PropertyBag style;
	/** the item's own focused style (attribute 1 of its style) */
	protected PropertyBag focusedStyle;
	/** the label style in use before the item was focused */
	protected PropertyBag previousLabelStyle;
	protected int marginLeft;
	protected int marginTop;
	protected int marginRight;
	protected int marginBottom;
	protected int paddingLeft;
	protected int paddingTop;
	protected int paddingRight;
	protected int paddingBottom;
	/** the vertical gap between lines */
	protected int spacing;
	protected int borderWidth;
	protected int layout;
	protected boolean alignSet;
	protected boolean centered;
	protected boolean rightAligned;

	// state
	/** the number of table columns the item spans */
	int span = 1;
	/** true when the span was fixed by code and must not be read from the style */
	boolean spanFixed;
	boolean measureAllowed = true;
	boolean layoutValid;
	/** true when the item passes keys it does not use on to the default handling */
	boolean forwardEvents = true;
	/** 0 plain, 1 hyperlink, 2 button; list entries keep their choice type; not 0 means focusable */
	protected int appearanceMode;
	protected boolean focused;
	/** true between the press and the release of FIRE on the item */
	protected boolean pressed;

	// commands
	protected Command defaultCommand;
	/** true when the item has a default command */
	protected boolean hasCommand;
	protected ActionListener listener;

	public FormItem() {
	}

	public FormItem(PropertyBag style) {
		if (style != null) {
			setStyle(style);
		}
	}

	public FormItem(String label, int layout, int appearanceMode, PropertyBag style) {
		this.layout = layout;
		this.appearanceMode = appearanceMode;
		setLabel(label);
		if (style != null) {
			setStyle(style);
		}
	}

	// ---------------------------------------------------------------- context

	public FormBase getForm() {
		FormItem item = this;
		// Only top-level items have form set, so the lookup walks up the parents to the first item
		// that has it.
		while (item.form == null && item.parent != null) {
			item = item.parent;
		}
		return item.form;
	}

	public PropertyBag getStyle() {
		return style;
	}

	/**
	 * Sets the label shown above the item; null or "" shows none.
	 */
	public void setLabel(String label) {
		if (label == null || label.length() == 0) {
			labelItem = null;
		} else if (labelItem == null) {
			labelItem = new TextItem(null, label);
			labelItem.parent = this;
		} else {
			labelItem.setText(label);
		}
		invalidate();
	}

	// ---------------------------------------------------------------- style

	/**
	 * Sets the style of the item.
	 */
	public void setStyle(PropertyBag style) {
		setStyle(style, true);
	}

	/**
	 * Takes the box, layout and focused style from the given style; without a style the default style is
	 * taken when resetStyle is set, else nothing changes.
	 */
	protected void setStyle(PropertyBag style, boolean resetStyle) {
		if (style == null) {
			if (!resetStyle) {
				return;
			}
			style = StyleRegistry.defaultStyle;
		}
		this.style = style;
		marginLeft = style.marginLeft;
		marginTop = style.marginTop;
		marginRight = style.marginRight;
		marginBottom = style.marginBottom;
		paddingLeft = style.paddingLeft;
		paddingTop = style.paddingTop;
		paddingRight = style.paddingRight;
		paddingBottom = style.paddingBottom;
		spacing = style.vSpacing;
		// a background that draws its own border (RoundedRectangle) keeps the content off it too
		borderWidth = (style.border != null) ? style.border.weight : (style.background != null) ? style.background.borderWidth : 0;
		layout = style.layout;
		// The low two bits of layout give the alignment: 2 right, 3 centered. 0 leaves it unset,
		// and 1 is neither centered nor right.
		int align = layout & 3;
		alignSet = align != 0;
		centered = align == 3;
		rightAligned = align == 2;
		// While focused, the style being set is the focused style. Its attribute 1 must not
		// replace the item's own focused style.
		if (!focused) {
			Object focusStyle = style.getValue(1);
			focusedStyle = (focusStyle instanceof PropertyBag) ? (PropertyBag) focusStyle : null;
			// the focused style keeps the column span of the item's own style; a span fixed by code stays
			Integer colspan = style.getInteger(106);
			if (!spanFixed) {
				span = (colspan != null) ? colspan.intValue() : 1;
			}
		}
		if (labelItem != null) {
			Object labelStyle = style.getValue(3);
			if (labelStyle instanceof PropertyBag) {
				labelItem.setStyle((PropertyBag) labelStyle);
			}
		}
		invalidate();
	}

	/**
	 * Looks the item's style up in the style sheet by its selector name (its type name unless set).
	 */
	private PropertyBag findStyle() {
		if (name == null) {
			name = getTypeName();
		}
		return StyleRegistry.getStyleForItem(this);
	}

	// ---------------------------------------------------------------- focus

	/**
	 * Focuses the item with the given style (without one: its own focused style, else the sheet's) and
	 * returns the style it had before.
	 */
	protected PropertyBag focus(PropertyBag focusStyle, int direction) {
		// The style is looked up first so that the style returned, and later given back by
		// defocus, is never null.
		if (style == null) {
			setStyle(findStyle());
		}
		PropertyBag previous = style;
		if (focusStyle == null) {
			focusStyle = (focusedStyle != null) ? focusedStyle : StyleRegistry.focusedStyle;
		}
		// focused is set before setStyle so the item's own focused style and span survive the
		// change.
		focused = true;
		setStyle(focusStyle);
		return previous;
	}

	/**
	 * Takes the focus away and gives the item back the style it had before.
	 */
	protected void defocus(PropertyBag originalStyle) {
		focused = false;
		pressed = false;
		setStyle(originalStyle);
	}

	// ---------------------------------------------------------------- layout

	/**
	 * Lays the item out if needed and returns its full width.
	 */
	public int measureWidth(int firstLineWidth, int availWidth) {
		// The layout is only redone when it was invalidated or either width changed.
		if (!layoutValid || firstLineWidth != lastFirstLineWidth || availWidth != lastAvailWidth) {
			setSize(firstLineWidth, availWidth);
		}
		return width;
	}

	/**
	 * Lays the item out if needed and returns its full height.
	 */
	public int measureHeight(int firstLineWidth, int availWidth) {
		measureWidth(firstLineWidth, availWidth);
		return height;
	}

	/**
	 * Lays the item out for the given widths: the content gets what the margins, border and padding leave.
	 */
	public void setSize(int firstLineWidth, int availWidth) {
		if (style == null) {
			setStyle(findStyle());
		}
		int oldWidth = width;
		int oldHeight = height;
		lastFirstLineWidth = firstLineWidth;
		lastAvailWidth = availWidth;
		int labelHeight = 0;
		if (labelItem != null) {
			labelHeight = labelItem.measureHeight(availWidth, availWidth);
		}
		// The border counts on both sides. Example: margins 2+2, padding 3+3 and border 1 give 12,
		// so an available width of 100 leaves 88 for the content.
		int noContentWidth = marginLeft + marginRight + paddingLeft + paddingRight + (borderWidth << 1);
		int noContentHeight = marginTop + marginBottom + paddingTop + paddingBottom + (borderWidth << 1);
		int contentFirst = firstLineWidth - noContentWidth;
		int contentAvail = availWidth - noContentWidth;
		// The content always gets at least 1 pixel, even when the box is wider than the space.
		if (contentAvail < 1) {
			contentAvail = 1;
		}
		// With a label the content starts on its own line below it, so its first line gets the
		// full width.
		if (contentFirst < 1 || labelItem != null) {
			contentFirst = contentAvail;
		}
		width = 0;
		height = 0;
		layoutContent(contentFirst, contentAvail);
		// layoutX and layoutY keep the bare content size before the box is added.
		layoutX = width;
		layoutY = height;
		contentHeight = height;
		width += noContentWidth;
		// Layout bit 0x800 stretches the item to the available width.
		if ((layout & 0x800) == 0x800 && width < availWidth) {
			width = availWidth;
		}
		if (labelItem != null && labelItem.width > width) {
			width = labelItem.width;
		}
		// The label's height is counted in height, but not in contentHeight.
		height += noContentHeight + labelHeight;
		layoutValid = true;
		// The first layout, from a 0x0 size, does not notify the parent.
		if ((oldWidth != width || oldHeight != height) && (oldWidth != 0 || oldHeight != 0)) {
			onSizeChanged(width, height, oldWidth, oldHeight);
		}
	}

	/**
	 * Lays the content out and sets width and height to the size of the content.
	 */
	protected abstract void layoutContent(int firstLineWidth, int availWidth);

	/**
	 * Marks the layout of the item and of its parents as out of date and asks for a repaint.
	 */
	public void invalidate() {
		layoutValid = false;
		FormItem item = parent;
		// Every ancestor is invalidated, so the root container lays out again on the next layout
		// pass.
		while (item != null) {
			item.layoutValid = false;
			item = item.parent;
		}
		repaint();
	}

	/**
	 * Asks the form showing the item to repaint.
	 */
	public void repaint() {
		FormBase f = getForm();
		if (f != null && MainCanvas2.isDisplayed(f)) {
			MainCanvas2.refresh(f);
		}
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The distance from the top of the item to the top of its content area.
	 */
	int getContentY() {
		return ((labelItem != null) ? labelItem.height : 0) + marginTop + borderWidth + paddingTop;
	}

	/**
	 * Called when the layout changed the size of the item: the parent has to be laid out again.
	 */
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		if (parent != null) {
			parent.layoutValid = false;
		}
	}

	/**
	 * Called when the form showing the item is hidden.
	 */
	protected void onHide() {
		pressed = false;
	}

	// ---------------------------------------------------------------- paint

	/**
	 * Paints the item at x, y (its top left corner); left and right are the borders of the area it may use,
	 * inside which it is aligned.
	 */
	public void paint(int x, int y, int left, int right, Graphics g) {
		if (!layoutValid) {
			measureWidth(right - left, right - left);
		}
		int avail = right - left;
		// Alignment only moves an item narrower than its area; a wider one stays at x.
		if (width < avail) {
			if (centered) {
				x = left + ((avail - width) >> 1);
			} else if (rightAligned) {
				x = right - width;
			}
		}
		if (labelItem != null) {
			// The label sits above the box, outside the margins, across the item's full width.
			labelItem.paint(x, y, x, x + width, g);
			y += labelItem.height;
		}
		int boxX = x + marginLeft;
		int boxY = y + marginTop;
		int boxWidth = width - marginLeft - marginRight;
		int boxHeight = height - ((labelItem != null) ? labelItem.height : 0) - marginTop - marginBottom;
		if (style != null && style.background != null) {
			style.background.paint(boxX, boxY, boxWidth, boxHeight, g);
		}
		if (style != null && style.border != null) {
			style.border.paint(boxX, boxY, boxWidth, boxHeight, g);
		}
		int contentX = boxX + borderWidth + paddingLeft;
		int contentY = boxY + borderWidth + paddingTop;
		int contentRight = boxX + boxWidth - borderWidth - paddingRight;
		paintContent(contentX, contentY, contentX, contentRight, g);
	}

	/**
	 * Paints the content at x, y; left and right are the borders of the content area.
	 */
	protected abstract void paintContent(int x, int y, int left, int right, Graphics g);

	// ---------------------------------------------------------------- input

	/**
	 * Key pressed. FIRE on an item with a default command starts the press, the release fires it.
	 */
	protected boolean handleKey(int keyCode, int gameAction) {
		// FIRE only starts the press; the command is run on release. Key 5 is excluded, as in
		// FormBase.isFireKey.
		if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && hasCommand) {
			return activate();
		}
		return false;
	}

	protected boolean keyReleased(int keyCode, int gameAction) {
		// A release only fires an item that saw the press, so a FIRE pressed elsewhere does
		// nothing here.
		if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && pressed) {
			pressed = false;
			runCommand();
			return true;
		}
		return false;
	}

	/**
	 * Key repeated: the repeats of FIRE on a pressed item are taken.
	 */
	protected boolean keyRepeated(int keyCode, int gameAction) {
		return pressed && gameAction == Canvas.FIRE;
	}

	// ---------------------------------------------------------------- commands

	public void setDefaultCommand(Command command) {
		defaultCommand = command;
		hasCommand = command != null;
		// A plain item that gets a command becomes a hyperlink, so it turns focusable.
		if (hasCommand && appearanceMode == 0) {
			appearanceMode = 1;
		}
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts a press of the item; true if the item can be pressed.
	 */
	public boolean activate() {
		// A plain item without a command cannot be pressed.
		if (appearanceMode == 0 && !hasCommand) {
			return false;
		}
		pressed = true;
		repaint();
		return true;
	}

	/**
	 * Fires the default command: to the item's listener, else to the form's CommandListener.
	 */
	public void runCommand() {
		if (defaultCommand == null) {
			return;
		}
		// A listener takes the command instead of the form; the form's CommandListener is then not
		// told.
		if (listener != null) {
			listener.onCommand(defaultCommand, this);
		} else {
			FormBase f = getForm();
			if (f != null) {
				f.fireCommand(defaultCommand);
			}
		}
	}

	/**
	 * Tells the form's selection callback that the state of this item changed.
	 */
	public void updateState() {
		FormBase f = getForm();
		if (f != null && f.selectionCallback != null) {
			f.selectionCallback.handle(this);
		}
	}

	protected String getTypeName() {
		return "item";
	}
}
