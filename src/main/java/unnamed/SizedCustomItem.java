/*
 * Adapts a custom-drawn form item to the FormItem layout, paint and key pipeline: subclasses
 * supply width, height and drawing, and this base clips, translates and forwards events. Painting
 * records the clip size, which focus and key handling later pass to handleTraversal. The key
 * callbacks share the handled flag, which is cleared before each onKey hook. Unless a hook sets
 * it, the event goes on to FormItem when forwardEvents is set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class SizedCustomItem extends FormItem {
	private static final Font defaultFont = Font.getDefaultFont();
	private int[] bounds = new int[4];
	private int clipHeight;
	private int clipWidth;
	private boolean traversalActive;
	protected boolean handled;

	protected SizedCustomItem(String label, PropertyBag style) {
		super(label, 0, 3, style);
		bounds = new int[4];
	}

	protected abstract int computeWidth(int proposedWidth);

	protected abstract int computeHeight(int computedWidth);

	protected void onSizeClipped(int clippedWidth, int newHeight) {}

	protected abstract void paintContent(Graphics g, int w, int h);

	protected boolean handleTraversal(int op, int viewWidth, int viewHeight, int[] bounds) {
		return false;
	}

	protected void resetState() {}

	protected void onKeyPressed(int code) {}

	protected void onKeyRepeated(int code) {}

	protected void onKeyReleased(int code) {}

	protected String getTypeName() {
		return "customitem";
	}

	/**
	 * Asks for an unconstrained width, caps it at maxWidth, then computes the height for the
	 * capped width. For example, a preferred width of 300 with a maximum of 240 gives width 240, a
	 * height of computeHeight(240) and a call to onSizeClipped(240, h). If the height shrinks, a
	 * Container parent is invalidated before the new size is stored.
	 */
	protected void layoutContent(int firstLineWidth, int maxWidth) {
		int itemWidth = computeWidth(-1);
		preferredWidth = itemWidth;
		boolean clipped = false;
		if (itemWidth > maxWidth) {
			itemWidth = maxWidth;
			clipped = true;
		}
		int newHeight = preferredHeight = computeHeight(itemWidth);
		if (clipped) onSizeClipped(itemWidth, newHeight);
		if (height > newHeight && parent instanceof Container) {
			parent.invalidate();
		}
		width = itemWidth;
		height = newHeight;
	}

	/**
	 * Saves the caller's clip, narrows it to the item and moves the origin, so subclasses draw at
	 * 0,0 in black with a solid stroke and the default font. Afterwards it undoes the translation
	 * and restores the saved clip.
	 */
	protected void paintContent(int x, int y, int left, int right, Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.translate(x, y);
		g.setColor(0);
		g.setStrokeStyle(Graphics.SOLID);
		g.setFont(defaultFont);
		paintContent(g, width, height);
		g.translate(-x, -y);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	protected void defocus(PropertyBag style) {
		super.defocus(style);
		resetState();
	}

	/**
	 * Lets the subclass decide, on entry, whether it takes internal traversal; the answer gates
	 * directional handling in handleKey.
	 */
	protected PropertyBag focus(PropertyBag style, int direction) {
		traversalActive = handleTraversal(direction, clipWidth, clipHeight, bounds);
		return super.focus(style, direction);
	}

	protected boolean handleKey(int code, int type) {
		if (traversalActive) {
			// directional game actions, unless they come from the number keys 2, 4, 8 and 6
			if (type == Canvas.UP && code != Canvas.KEY_NUM2 || type == Canvas.LEFT &&
					code != Canvas.KEY_NUM4 || type == Canvas.DOWN &&
					code != Canvas.KEY_NUM8 || type == Canvas.RIGHT &&
					code != Canvas.KEY_NUM6) {
				// The traversal rectangle starts as the whole item. If the subclass consumes the
				// move, the rectangle it writes back becomes the view area and the key goes no
				// further.
				bounds[0] = 0;
				bounds[1] = 0;
				bounds[2] = width;
				bounds[3] = height;
				if (handleTraversal(type, clipWidth, clipHeight, bounds)) {
					viewX = bounds[0];
					viewY = bounds[1];
					viewWidth = bounds[2];
					viewHeight = bounds[3];
					return true;
				}
			}
		}
		// Cleared before the hook so a subclass can set it to stop forwarding; with forwardEvents
		// off, the key counts as consumed either way.
		handled = false;
		onKeyPressed(code);
		if (!handled && forwardEvents) return super.handleKey(code, type);
		return true;
	}

	protected boolean keyReleased(int code, int type) {
		handled = false;
		onKeyReleased(code);
		if (!handled && forwardEvents) return super.keyReleased(code, type);
		return true;
	}

	protected boolean keyRepeated(int code, int type) {
		handled = false;
		onKeyRepeated(code);
		if (!handled && forwardEvents) return super.keyRepeated(code, type);
		return true;
	}

	protected void onHide() {
		handled = true;
		super.onHide();
	}

	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		handled = true;
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
	}
}
