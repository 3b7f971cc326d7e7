/*
 * Base for layouts that keep spacing and expansion settings decoded from a PropertyBag, plus the
 * content size that a subclass's layoutItems computes. attach marks the layout active and
 * loadAttributes marks it inactive; both decode the attributes through readAttributes, which
 * subclasses extend. read and write persist the non-transient fields in one fixed order, so a
 * written layout can be read back; the attached FormItem is not persisted.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class LayoutBase implements Persistable {

	protected int contentHeight;
	
	protected int contentWidth;
	
	protected boolean active;
	
	protected boolean expandBoth;
	
	protected boolean expandWidth;
	
	protected int flags;

	protected int vSpacing;
	
	protected int hSpacing;
	
	protected transient FormItem item;
	
	public void attach(PropertyBag attributes, int topBottomFlags) {
		active = true;
		
		if(attributes != null) {
			readAttributes(attributes);
		}
	}
	
	protected void loadAttributes(PropertyBag attributes) {
		active = false;
		if(attributes != null) {
			readAttributes(attributes);
		}
	}
	
	
	protected void readAttributes(PropertyBag attributes) {
		hSpacing = attributes.hSpacing;
		vSpacing = attributes.vSpacing;
		flags = attributes.layout;
		// Low two bits of the layout flags: both set (3) gives expandBoth only; bit 2 alone (for
		// example 2 or 6) gives expandWidth; bit 1 alone (1) gives neither.
		if( (flags & 3) == 3 ) {
			expandBoth = true;
			expandWidth = false;
		} else {
			this.expandBoth = false;
			if( (flags & 2) == 2 ) {
				expandWidth = true;
			} else {
				expandWidth = false;
			}
		}
	}
	
	/**
	 * Generalized update
	 */
	public void update(long time, BoundingBox box ) {
		// hasContent is false here, so the base reports nothing; a subclass that returns true must
		// have item set, because reportBounds reads it.
		if(hasContent()) {
			reportBounds(item, box);
		}
	}
	
	protected void reportBounds(FormItem item, BoundingBox box) {
		// Grows the box to include the item's rectangle at its position and size.
		box.extend(item.getPosX(), item.getPosY(), item.width, item.height);
	}
	
	public boolean hasContent() {
		return false;
	}
	
	public void invalidate() {
	}
	
	public void reset() {
	}
	
	/**
	 * Lays the children of the item out and sets contentWidth and contentHeight.
	 */
	protected abstract void layoutItems(FormItem item, int firstLineWidth, int maxWidth);

	/**
	 * Paints the children of the item, offsetX and offsetY giving the top left of its content.
	 */
	protected abstract void paint(FormItem ownerItem, int offsetX, int offsetY, int leftX, int rightX, Graphics g);

	public void paintWithItemPainter(Component component, int width, int height, int arcWidth, int arcHeight, Graphics g ) {
		component.paint(width, height, arcWidth, arcHeight, g);
	}
	
	public void paintWithGroupPainter(Element group, int width, int height, int arcWidth, int arcHeight, Graphics g ) {
		group.paint(width, height, arcWidth, arcHeight, g);
	}
	
	/**
	 * Field order must match write exactly, so a change has to be made in both methods.
	 */
	public void read(DataInputStream in) throws IOException {
		contentHeight = in.readInt();
		contentWidth = in.readInt();
		active = in.readBoolean();
		expandBoth = in.readBoolean();
		expandWidth = in.readBoolean();
		flags = in.readInt();
		hSpacing = in.readInt();
		vSpacing = in.readInt();
	}
	
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(contentHeight);
		out.writeInt(contentWidth);
		out.writeBoolean(active);
		out.writeBoolean(expandBoth);
		out.writeBoolean(expandWidth);
		out.writeInt(flags);
		out.writeInt(hSpacing);
		out.writeInt(vSpacing);
	}
}
