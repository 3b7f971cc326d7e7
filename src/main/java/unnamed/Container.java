package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * An item holding other items: lays them out one below the other (or in table columns when its style
 * gives a column count), paints them and moves the focus between the focusable ones.
 */
public class Container extends FormItem {

	/**
	 * items is the child list; head and next are rebuilt from it at each layout.
	 */
	protected ObjectList items = new ObjectList();
	/** the first child; the others follow through FormItem.next */
	protected FormItem head;
	protected FormItem focusedItem;
	protected int focusIndex = -1;
	/** lays the children out in table columns, null for one column */
	protected LayoutBase renderer;
	/** the focus goes round from the last item to the first */
	protected boolean cyclic;
	/** focus the item at pendingIndex (else the first focusable one) at the next layout */
	protected boolean focusPending;
	protected int pendingIndex;
	/** 0x400: the focused item does not count for the width */
	protected int styleFlags;
	protected int minWidth;
	/** where the list's commands go when the container is the list of a menu */
	protected int displayMode;
	/** scroll offsets of the children, 0 or less */
	protected int offsetX;
	protected int offsetY;
	/** the height of the children laid out */
	protected int innerHeight;
	/** the vertical gap between two children */
	protected int gap;
	private PropertyBag focusedItemStyle;

	public Container(boolean focusFirst, PropertyBag style) {
		super(null, 0, 0, style);
		focusPending = focusFirst;
	}

	public Container(String label, boolean focusFirst, PropertyBag style, int height) {
		super(label, 0, 0, style);
		focusPending = focusFirst;
		if (height > 0) {
			// the children scroll inside this height
			preferredHeight = height;
		}
	}

	// ---------------------------------------------------------------- children

	public void add(FormItem item) {
		item.parent = this;
		items.add(item);
		// The container becomes focusable once a focusable child is added; removing that child
		// does not undo this.
		if (appearanceMode == 0 && item.appearanceMode != 0) {
			appearanceMode = item.appearanceMode;
		}
		invalidate();
	}

	public void setItem(int index, FormItem item) {
		FormItem old = (FormItem) items.set(index, item);
		item.parent = this;
		// Replacing the focused child drops the focus, and the next layout focuses whatever is now
		// at that index.
		if (old == focusedItem) {
			setFocus(-1, null, 0);
			focusPending = true;
			pendingIndex = index;
		}
		invalidate();
	}

	public FormItem getItem(int index) {
		return (FormItem) items.get(index);
	}

	public FormItem[] getItems() {
		return (FormItem[]) items.toArray(new FormItem[items.size()]);
	}

	public int size() {
		return items.size();
	}

	public void removeItem(int index) {
		FormItem removed = (FormItem) items.removeAt(index);
		removed.parent = null;
		// The pending focus goes to the child now at the removed index, or to the last one:
		// removing index 4 of 5 leaves 4 children and focuses index 3.
		if (index == focusIndex) {
			setFocus(-1, null, 0);
			if (focused && items.size() > 0) {
				focusPending = true;
				pendingIndex = (index < items.size()) ? index : items.size() - 1;
			}
		} else if (index < focusIndex) {
			focusIndex--;
		}
		invalidate();
	}

	public void removeAll() {
		items.clear();
		head = null;
		focusedItem = null;
		focusIndex = -1;
		offsetY = 0;
		invalidate();
	}

	// ---------------------------------------------------------------- focus

	/**
	 * The index of the focused child, -1 if none.
	 */
	public int getSelectedIndex() {
		return focusIndex;
	}

	public FormItem getFocusedItem() {
		return focusedItem;
	}

	/**
	 * Moves the focus to the given child (null: no child) coming from the given direction.
	 */
	public void setFocus(int index, FormItem item, int direction) {
		// Same child: only the index changes, and focus and defocus are not called again.
		if (focusedItem == item) {
			focusIndex = index;
			return;
		}
		if (focusedItem != null) {
			FormItem old = focusedItem;
			focusedItem = null;
			old.defocus(focusedItemStyle);
		}
		focusIndex = (item == null) ? -1 : index;
		if (item != null) {
			// focus returns the child's style from before focusing; it is kept so defocus can give
			// it back.
			focusedItemStyle = item.focus(null, direction);
			focusedItem = item;
		}
		invalidate();
	}

	/**
	 * A container is focused without taking a focused style of its own unless its style names one;
	 * the focus goes on to the child.
	 */
	protected PropertyBag focus(PropertyBag focusStyle, int direction) {
		PropertyBag previous = style;
		// With no focused style, style stays as it is and is returned, so defocus finds
		// originalStyle == style and skips super.defocus.
		if (focusStyle != null || focusedStyle != null) {
			previous = super.focus(focusStyle, direction);
		}
		focused = true;
		if (focusedItem == null) {
			focusPending = true;
			// Focus that comes from below (UP) goes to the last child at the next layout; from any
			// other direction it goes to the first.
			pendingIndex = (direction == Canvas.UP) ? items.size() - 1 : 0;
		}
		return previous;
	}

	protected void defocus(PropertyBag originalStyle) {
		if (focusedItem != null) {
			FormItem old = focusedItem;
			focusedItem = null;
			focusIndex = -1;
			old.defocus(focusedItemStyle);
		}
		if (originalStyle != style) {
			super.defocus(originalStyle);
		}
		focused = false;
	}

	/**
	 * Finds the next focusable child after (forward) or before the given index, -1 if none.
	 */
	int findFocusable(int from, boolean forward) {
		// At most count steps, so a cyclic search with nothing focusable ends with -1. Going
		// forward from -1, it checks index 0 first. In cyclic mode the start index itself can come
		// back after a full round.
		int count = items.size();
		int index = from;
		for (int tries = 0; tries < count; tries++) {
			index += forward ? 1 : -1;
			if (index >= count || index < 0) {
				if (!cyclic) {
					return -1;
				}
				index = forward ? 0 : count - 1;
			}
			if (((FormItem) items.get(index)).appearanceMode != 0) {
				return index;
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------- layout

	public int getScroll() {
		return offsetY;
	}

	public void setScroll(int offset) {
		offsetY = offset;
		repaint();
	}

	protected void layoutContent(int firstLineWidth, int availWidth) {
		FormItem previous = null;
		head = null;
		// Relinks the children in list order at each layout, so additions, replacements and
		// removals show in the chain.
		for (int i = 0; i < items.size(); i++) {
			FormItem item = (FormItem) items.get(i);
			item.parent = this;
			if (previous == null) {
				head = item;
			} else {
				previous.next = item;
			}
			item.next = null;
			previous = item;
		}
		// The focused child is no longer at its index because the list changed, so the focus is
		// dropped.
		if (focusedItem != null && (focusIndex >= items.size() || items.get(focusIndex) != focusedItem)) {
			setFocus(-1, null, 0);
		}
		if (focusPending || (focused && focusedItem == null)) {
			focusPending = false;
			// A pendingIndex of 0 or one out of range starts at the first child.
			int start = (pendingIndex > 0 && pendingIndex < items.size()) ? pendingIndex : 0;
			int index = -1;
			if (start < items.size()) {
				index = (getItem(start).appearanceMode != 0) ? start : findFocusable(start, true);
				if (index == -1) {
					// nothing focusable after it (focus coming from below): the last focusable one before it
					index = findFocusable(start, false);
				}
			}
			// An unfocused container only records the index; no child gets the focus until the
			// container does.
			if (index != -1 && focused) {
				setFocus(index, getItem(index), 0);
			} else if (index != -1) {
				focusIndex = index;
			}
		}
		if (renderer != null) {
			renderer.layoutItems(this, firstLineWidth, availWidth);
			width = renderer.contentWidth;
			height = renderer.contentHeight;
		} else {
			int y = 0;
			int maxWidth = 0;
			for (int i = 0; i < items.size(); i++) {
				FormItem item = (FormItem) items.get(i);
				int w = item.measureWidth(availWidth, availWidth);
				if (w > maxWidth) {
					maxWidth = w;
				}
				item.posX = 0;
				item.posY = y;
				// Each child adds its height plus the gap, and the gap after the last is taken
				// off: three children 10 high with a gap of 2 give 34.
				y += item.height + gap;
			}
			if (items.size() > 0) {
				y -= gap;
			}
			width = maxWidth;
			height = y;
		}
		if (width < minWidth) {
			width = minWidth;
		}
		// innerHeight keeps the full height of the children; height is cut to preferredHeight, and
		// the rest is reached by scrolling.
		innerHeight = height;
		if (preferredHeight > 0 && height > preferredHeight) {
			height = preferredHeight;
		}
	}

	protected void setStyle(PropertyBag style, boolean resetStyle) {
		super.setStyle(style, resetStyle);
		PropertyBag current = getStyle();
		if (current == null) {
			return;
		}
		gap = current.vSpacing;
		// Property 4 set: the children go into table columns.
		if (current.getInteger(4) != null) {
			// An existing TableLayout is kept and only reloaded.
			if (!(renderer instanceof TableLayout)) {
				renderer = new TableLayout();
			}
			renderer.loadAttributes(current);
		} else {
			renderer = null;
		}
	}

	// ---------------------------------------------------------------- paint

	protected void paintContent(int x, int y, int left, int right, Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if (preferredHeight > 0) {
			// With a fixed height the children are clipped to it; the caller's clip is restored at
			// the end.
			g.clipRect(left, y, right - left, height);
		}
		if (renderer != null) {
			renderer.paint(this, x + offsetX, y + offsetY, left, right, g);
		} else {
			int top = g.getClipY();
			int bottom = top + g.getClipHeight();
			for (int i = 0; i < items.size(); i++) {
				FormItem item = (FormItem) items.get(i);
				int itemY = y + offsetY + item.posY;
				// Only children that overlap the clip are painted.
				if (itemY < bottom && itemY + item.height > top) {
					item.paint(x + offsetX + item.posX, itemY, left, right, g);
				}
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// ---------------------------------------------------------------- input

	/**
	 * The focused child takes the key first; otherwise UP/LEFT and DOWN/RIGHT (not from the number keys)
	 * move the focus.
	 */
	protected boolean handleKey(int keyCode, int gameAction) {
		if (focusedItem != null && focusedItem.handleKey(keyCode, gameAction)) {
			return true;
		}
		// Keys 2, 4, 6 and 8 may map to these game actions; they do not move the focus here and go
		// on to super.handleKey.
		boolean forward = (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
				|| (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6);
		boolean back = (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2)
				|| (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4);
		if (forward || back) {
			int index = findFocusable(focusIndex, forward);
			// Nowhere to move: false, so the key counts as not used here.
			if (index != -1 && index != focusIndex) {
				setFocus(index, getItem(index), forward ? Canvas.DOWN : Canvas.UP);
				return true;
			}
			return false;
		}
		return super.handleKey(keyCode, gameAction);
	}

	protected boolean keyReleased(int keyCode, int gameAction) {
		if (focusedItem != null && focusedItem.keyReleased(keyCode, gameAction)) {
			return true;
		}
		return super.keyReleased(keyCode, gameAction);
	}

	protected boolean keyRepeated(int keyCode, int gameAction) {
		if (focusedItem != null && focusedItem.keyRepeated(keyCode, gameAction)) {
			return true;
		}
		return super.keyRepeated(keyCode, gameAction);
	}

	protected void onHide() {
		// The children are told before the container itself.
		for (int i = 0; i < items.size(); i++) {
			((FormItem) items.get(i)).onHide();
		}
		super.onHide();
	}

	protected String getTypeName() {
		return "container";
	}
}
