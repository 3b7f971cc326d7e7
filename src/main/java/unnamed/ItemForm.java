package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Form whose items are FormItem objects, kept in order. An item's position in the list is its
 * index for deleteItem and setItem.
 */
public class ItemForm extends FormBase {

	public ItemForm(String s) {
		this(s, null, null);
	}
	
	public ItemForm(String s, PropertyBag propertyBag) { 
		this(s, null, propertyBag);
	}
	
	/* Creates a new form with the specified FormItem items */
	public ItemForm(String s, FormItem[] _items, PropertyBag propertyBag) {
		super(s, propertyBag, true);
		
		// A null array gives an empty form. Items from the array are added as given, with no style
		// and no form link set.
		if (_items != null)
			for (int i = 0; i < _items.length; i++) {
				FormItem item = _items[i];
				items.add(item);
			}
	}
	
	public int addItem(FormItem rawItem) {
		return addItemWithStyle(rawItem, null);		
	}
	
	public int addItemWithStyle(FormItem rawItem, PropertyBag style) {
		// Link the item back to this form before adding it to the list.
		rawItem.form = this;
		items.add(rawItem);
		
		if (style != null)
			rawItem.setStyle(style);
		
		// Redraw only when this form is the one on screen. Otherwise the change shows the next
		// time it is displayed.
		if (MainCanvas2.isDisplayed(this))
			MainCanvas2.refresh(this);
		// The new item is always last, so with three items already present this returns 3.
		return items.size()-1;
	}
	
	public int appendText(String text, PropertyBag style) {
		return addItemWithStyle(new TextItem(null, text, style), null);
	}
	
	public int appendLabel(String text) {
		return addItemWithStyle(new TextItem(null, text), null);
	}	

	public int appendImage(Image image, PropertyBag style) {
		return addItemWithStyle(new ScrollableItem(null, image, 0, null, style), null);
	}

	public int appendImageOnly(Image image) {
		return addItemWithStyle(new ScrollableItem(null, image, 0, null), null);
	}
	
	/* Deletes the item with the given index  */
	public void deleteItem(int itemNum) {
		items.removeAt(itemNum);
		if (MainCanvas2.isDisplayed(this))
			MainCanvas2.refresh(this);
	}

	/* Deletes all the items from this Form */
	public void clearItems() {
		items.clear();
		if (MainCanvas2.isDisplayed(this))
			MainCanvas2.refresh(this);
	}

	/* Sets given FormItem to specified index */
	public void setItem(int itemNum, FormItem rawItem) {
		items.set(itemNum, rawItem);
	}

	/* Returns the number of items in the form */
	public int getItemCount() {
		return items.size();
	}
	
	// Form type
	protected String getTypeName() {
		return "form";
	}

}
