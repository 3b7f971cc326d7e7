/*
 * Labelled Container whose setContent calls removeAll before add, so the given item replaces
 * existing children.
 */
package unnamed;

public class ContactList2 extends Container {

	public ContactList2(String label) {
		this(label, (PropertyBag)null);
	}

	public ContactList2(String label, PropertyBag aStyle) {
		super(false, aStyle);
		setLabel(label);
	}

	public void setContent(FormItem item) {
		removeAll();
		add(item);
	}
}
