package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceGroup extends Container {

	/**
	 * Stays -1 while nothing is selected. Multiple-selection groups do not update it, since their
	 * selection lives on each ListItem.
	 */
	private int selectedIndex = -1;
	private boolean multipleSelection;
	protected int choiceType;
	private boolean fixedSelection;
	private Command selectCommand;
	private static Image popupIcon;
	private boolean popupMode;
	private int borderColor = 0;
	private int fillColor = 16777215;
	private PopupScreen popup;
	/**
	 * While true in popup mode, only the popup caption is painted and the items are kept out of
	 * view. closePopup clears it and moves the view to the selected item. Type 4 groups start with
	 * it set.
	 */
	private boolean popupOpen;
	private int savedScroll;
	private boolean pendingClose;

	public ChoiceGroup(String label, int choiceType) {
	    this(label, choiceType, new String[0], null, null, false);
	     
	}

	public ChoiceGroup(String label, int choiceType, PropertyBag style) {
	    this(label, choiceType, new String[0], null, style, false);
	     
	}

	/**
	    * Creates a new ChoiceGroup from the given strings and images.
	    */
	public ChoiceGroup(String label, int choiceType, String[] stringElements, Image[] imageElements, PropertyBag style, boolean fixed) {
	    this(label, choiceType, createItems(stringElements, imageElements, choiceType, style), style, fixed);
	     
	}

	/**
	    * Constructs a new ChoiceGroup with the given label, choice type and items.
	    * Type 3 is only accepted when fixed is true.
	    */
	public ChoiceGroup(String label, int choiceType, ListItem[] items, PropertyBag style, boolean fixed) {
	    super(label, false, style, -1);

	         // validate choiceType
	         switch (choiceType)
	         {
	             // Type 1 keeps one item selected once any is appended, 2 allows any number, 3 is
	             // accepted only with fixed true, and 4 shows a popup caption; any other value
	             // throws IllegalArgumentException.
	             case 1:
	                 break;            
	                 
	             case 2:
	                 multipleSelection = true;
	                 break;
	                 
	             case 4:
	                 popupMode = true;
	                 popupOpen = true;
	                 popup = new PopupScreen(null, null, style);
	                 popup.setImageAlign(Graphics.RIGHT);
	                 popup.appearanceMode = 2;
	                 popup.parent = this;
	                 break;
	                 
	             case 3:
	                 if (!fixed)
	                     throw new IllegalArgumentException();
	                 fixedSelection = true;
	                 focusPending = true;
	                 break;
	                 
	             default:
	                 throw new IllegalArgumentException();
	 
	         }      
	         // Set before the items are appended, because append reads choiceType to decide how
	         // selection is handled.
	         this.choiceType = choiceType;      
	         if (items != null)
	         {
	             for (int i=0; i<items.length; i++)
	                 append(items[i]);
	         }
	}

	/**
	    * Creates an array of ListItem objects from particular strings and images.
	    * Helper function for constructors.
	    */
	protected static ListItem[] createItems(String[] stringElements, Image[] imgElements, int choiceType, PropertyBag style) {
	    // A null image array is allowed; otherwise its length must match the string count, e.g.
	    // three strings with two images throws IllegalArgumentException.
	    if (imgElements != null && imgElements.length != stringElements.length)
	             throw new IllegalArgumentException();

	         ListItem[] items = new ListItem[stringElements.length];
	         for (int i=0; i<stringElements.length; i++)
	         {
	             Image img = null;
	             if (imgElements != null)
	                 img = imgElements[i];
	             items[i] = new ListItem(stringElements[i], img, choiceType, style);
	         }
	         return items;
	}

	/**
	    * Returns the down-arrow icon shown on the popup, creating it once.
	    */
	protected Image createPopupIcon() {
	    // Cached in a static field, so all groups share one icon drawn with the colors of the
	    // first group that needed it.
	    if (popupIcon == null) {
	         
	             popupIcon = Image.createImage(9, 12);
	             Graphics g = popupIcon.getGraphics();
	             int fill = fillColor;
	             int border = borderColor;
	             g.setColor(fill);
	             g.fillRect(0, 0, 10, 13);
	             g.setColor(border);
	             g.drawLine(0, 0, 9, 0);
	             g.drawLine(3, 3, 3, 9);
	             g.drawLine(4, 3, 4, 10);
	             g.drawLine(5, 3, 5, 9);
	             g.drawLine(2, 8, 6, 8);
	             g.drawLine(1, 7, 7, 7);
	     }      
	     return popupIcon;
	}

	/**
	    * Returns the item at the given index.
	    */
	public ListItem getItem(int index) {
	    return (ListItem)items.get(index);
	}

	/**
	    * Appends an item consisting of caption and image to the current item list.
	    */
	public int append(String caption, Image img) {
	    return append(caption, img, null);
	}

	/**
	    * Appends an item consisting of caption and image to the current item list.
	    * If style is null, use the default style.
	    */
	public int append(String caption, Image img, PropertyBag style) {
	    return append(new ListItem(caption, img, choiceType, style), style);
	}

	/**
	    * Appends an item to the ChoiceGroup using the default style.
	    */
	public int append(ListItem item) {
	    return append(item, null);
	}

	/**
	    * Appends an item to the ChoiceGroup.  If style is null, use the default
	    * style.
	    */
	public int append(ListItem item, PropertyBag style) {
	    add(item);
	     
	         if (style != null)
	              item.setStyle(style);
	         
	         // The new item is last, so its index is the size after add; e.g. appending to two
	         // items returns 2.
	         int index = items.size() - 1;
	         
	         if (choiceType == 1)
	         {
	             // an exclusive group always has one selected item: the first one appended unless another is
	             if (item.selected || selectedIndex == -1)
	             {
	                 // Clear the previous item so that only one stays selected.
	                 if (selectedIndex != -1)
	                     getItem(selectedIndex).setSelected(false);
	                 item.selected = true;
	                 selectedIndex = index; 
	             }
	         }
	         
	         if (popupMode)
	         {               
	             // In popup mode, the first item appended while nothing is selected supplies the
	             // caption, and selection points at index 0, which is that item when the group was
	             // empty.
	             if ((popupOpen) && (selectedIndex == -1))
	             {
	                 // set text for popup
	                 popup.setText(item.getText());
	                 selectedIndex = 0;
	             }
	         }
	         
	         return index;
	}

	/**
	    * Assigns an item at a particular index
	    */
	public void setItem(int index, ListItem item) {
	    setItem(index, (FormItem)item);
	}

	/**
	    * Sets the values of the item at the particular index in the ChoiceGroup.
	    * If image or style is null, its current value is not modified.
	    */
	public void setItem(int index, String caption, Image img, PropertyBag style) {
	    ListItem item = (ListItem)items.get(index);
	    
	         item.setText(caption);  
	         
	         if (img != null)
	             item.setImage(img);
	          
	         if(style != null)
	             item.setStyle(style);
	        
	         if (layoutValid)
	         {
	             invalidate();        
	         }
	}

	/**
	    * Deletes the item at the designated index
	    */
	public void delete(int index) {
	    // selectedIndex is adjusted after removal: deleting below it shifts it down, e.g.
	    // selection 3 and delete 1 gives 2.
	    removeItem(index);
	         
	         if (popupMode)
	         {       
	             if (selectedIndex == index)
	             {
	                 if (items.size() > 0)
	                 {
	                     // Reset before setSelected, which would otherwise deselect through the
	                     // old index, now pointing to another item or past the end.
	                     selectedIndex = -1;
	                     if (popupOpen)                   
	                         setSelected(0, true);
	                 }
	                 else
	                     selectedIndex = -1;               
	             }
	             else if (index < selectedIndex)
	                 selectedIndex--;
	         }
	         else
	         {       
	             if (selectedIndex == index)
	                 selectedIndex = -1;
	             else if (index < selectedIndex)
	                 selectedIndex--;
	         }
	}

	public void deleteAll() {
	    removeAll();
	     
	         selectedIndex = -1;
	}

	/**
	    * Returns true if the item at the given index is selected
	    */
	public boolean isSelected(int index) {
	    return ((ListItem)items.get(index)).selected;
	}

	/**
	    * Returns the currently selected index, or -1 for a multiple-selection
	    * group or an empty one; with fixed selection the focused index is returned.
	    */
	public int getSelectedIndex() {
	    // A fixed-selection group reports the focused item in preference to selectedIndex.
	    if (multipleSelection || items.size() == 0)
	             return  -1;
	         else
	         {
	             if (fixedSelection && focusIndex != -1)
	                 return  focusIndex;
	             
	             return  selectedIndex;
	         }
	}

	/**
	    * Fills the given array with the selection state of each item and returns
	    * the number of selected items.
	    */
	public int getSelectedFlags(boolean[] selectedArray) {
	    // The array may be longer than the item count, and the extra entries are left untouched.
	    // In fixed-selection mode the focused item also counts, e.g. one selected item plus a
	    // different focused one returns 2.
	    if (selectedArray.length < items.size())
	             throw new IllegalArgumentException();
	             
	         // walk through items adding positions of selected ones to output array
	         ListItem[] intArray = (ListItem[])items.toArray(new ListItem[items.size()]);
	         
	         int count = 0;
	         for (int i=0; i<intArray.length; i++)
	         {
	             if (intArray[i].selected || (fixedSelection && i == focusIndex))
	             {
	                 selectedArray[i] = true;
	                 count++;
	             }
	             else
	                 selectedArray[i] = false;
	         }
	         
	         return count;
	}

	/**
	    * Sets the state of the designated item in this ChoiceGroup; single
	    * selection groups ignore "on==false"
	    */
	public void setSelected(int itemIndex, boolean on) {
	    // Multiple selection only changes the item's flag; selectedIndex is left alone.
	    if (multipleSelection)
	             setItemSelected((ListItem)items.get(itemIndex), on);
	         else
	         {           
	             // Single selection ignores deselection; passing -1 with on set to true clears the
	             // selection.
	             if (!on)
	                 return;
	                     
	             // clear the previous selection
	             if (selectedIndex != -1)
	                 ((ListItem)items.get(selectedIndex)).setSelected(false);
	                                 
	             if (itemIndex != -1)
	             {
	                 ListItem item = (ListItem)items.get(itemIndex);        
	                 item.setSelected(true);
	     
	                 // Before layout the focus cannot be placed, so it is recorded in focusPending
	                 // and pendingIndex instead.
	                 if (focused)
	                 {
	                     if (layoutValid)
	                         setFocus(itemIndex, item, 0);
	                     else
	                     {
	                         focusPending = true;
	                         pendingIndex = itemIndex;
	                     }
	                 }
	                 
	                 if (popupMode)                          
	                     popup.setText(item.getText());
	             }       
	             
	             // record new selection                     
	             selectedIndex = itemIndex;            
	         }
	         
	         if (layoutValid)
	         {
	             invalidate();
	         }
	}

	/**
	    * Ensures that popup is open if in popup mode.  Has no effect if not in popup
	    * mode.
	    */
	protected void showPopupIfClosed() {
	    if (popupMode && (!popupOpen))
	             openPopup();
	}

	/**
	    * With a renderer set or no open popup, paints normally; otherwise paints
	    * only the popup, laying it out again if the available width is too small.
	    */
	public void paintContent(int x, int y, int left, int right, Graphics g) {
	    if (renderer != null)
	             super.paintContent(x, y, left, right, g);
	         else if ((popupMode) && (popupOpen))
	         {          
	             // If the available width is narrower than the popup's current layout, the popup
	             // is sized again to fit before painting.
	             int popupWidth = right - left;
	             if (popupWidth < popup.layoutX)
	                 popup.setSize(popupWidth, popupWidth);
	             popup.paintContent(x, y, left, right, g); 
	         }
	         else
	             super.paintContent(x, y, left, right, g);
	}

	/**
	    * Custom layout code to take into account the differences between the closed
	    * and open popups
	    */
	protected void layoutContent(int firstLineWidth, int availWidth) {
	    // The base layout runs first, then layoutPopup overrides width and height with the popup's
	    // size.
	    super.layoutContent(firstLineWidth, availWidth);
	     
	         // do not perform custom layout if there is a renderer
	         if (renderer != null)
	             return;
	         
	         if (popupMode)
	         {
	             // the closed popup shows only its caption
	             layoutPopup(firstLineWidth, availWidth);
	         }
	}

	/**
	    * Sets up layout for open/closed popup modes: the closed popup takes
	    * the size of its caption item.
	    */
	protected void layoutPopup(int firstLineWidth, int availWidth) {
	             // create and set icon if needed
	             if (popup.icon == null)
	             {
	                 Image img = createPopupIcon();
	                 popup.setImage(img);
	             }
	             
	             // The group's size is replaced only while popupOpen is set; otherwise the base
	             // layout stands.
	             if (popupOpen)
	             {
	                 // set caption of popup at this point if it's not already set
	                 if ((popup.getText() == null) && (items.size() > 0))
	                 {
	                     ListItem defaultItem = (ListItem)items.get(0);           
	                     popup.setText(defaultItem.getText());
	                 }
	          
	                 if (!popup.layoutValid)
	                 {
	                     popup.setSize(firstLineWidth, availWidth);
	                 }
	                     
	                 // keep the item itself offscreen while the popup is open
	                 viewX = NO_VIEW;
	                 this.width = popup.width;
	                 this.height = popup.height;
	             }
	}

	/**
	    * Returns the type of the class as a string
	    */
	protected String getTypeName() {
	    return "choicegroup";
	}

	/**
	    * Opens the popup and restores the parent's saved scroll position.
	    */
	private void openPopup() {
	    popupOpen = true;
	     
	         // restore the parent scroll location saved when the popup was closed
	         if (parent instanceof Container)
	         {
	             Container parent = (Container)this.parent;
	             // Restoring savedScroll undoes the scroll position that closePopup recorded.
	             parent.setScroll(savedScroll);
	             
	             viewX = NO_VIEW;
	         }
	         
	         invalidate();
	}

	/**
	    * Closes the popup, applies the selection and moves the view to the
	    * selected item
	    */
	private void closePopup() {
	    if (!popupOpen)
	             return;
	             
	         if (parent instanceof Container)
	         {
	             Container parent = (Container)this.parent;
	             // save our parent scroll location before closing
	             savedScroll = parent.getScroll();
	         }
	         
	         popupOpen = false;          
	         // Focus moves to the selected item, or is cleared when nothing is selected, before
	         // the view is pointed at it.
	         setFocus(selectedIndex, (selectedIndex == -1) ? null : getItem(selectedIndex), 0);
	         
	         // move the view to show the selected item
	         if (selectedIndex != -1)
	         {
	             FormItem selItem = (FormItem)items.get(selectedIndex);
	             viewY = selItem.posY;
	             viewHeight = selItem.height;
	             viewX = selItem.posX;
	             viewWidth = selItem.width;
	         }
	         
	         invalidate();
	         
	         offsetY = 0;
	}

	/**
	    * Handles a key; number keys 1-9 select the item with the corresponding
	    * index
	    */
	protected boolean handleKey(int code, int action) {
	    // An empty group leaves every key to the base handling. Past this point getForm() must not
	    // return null, because the fire-key check dereferences it.
	    if (items.size() == 0)
	             return super.handleKey(code, action);
	             
	         FormBase f = getForm();
	         boolean inArea = f.isFireKey(code, action);
	         
	         boolean result = false;
	         // While only the caption is shown the base handling is skipped, so navigation keys do
	         // not move focus among the hidden items.
	         if (!popupMode || !popupOpen)      
	             result = super.handleKey(code, action);
	         
	         if (!result)
	         {
	             ListItem item = (ListItem)focusedItem;
	             
	             if (popupMode && popupOpen && inArea)
	             {
	                 activate();
	                 return true;
	             }
	             
	             if (inArea && item != null)
	             {
	                 item.activate();
	                 return true;
	             }
	             
	             // number keys select the item with the corresponding index
	             if (code >= Canvas.KEY_NUM1 && code <= Canvas.KEY_NUM9)
	             {
	                 // KEY_NUM1 maps to index 0, so "1" selects the first item and "9" the ninth;
	                 // later items cannot be reached this way.
	                 int index = code - Canvas.KEY_NUM1;
	                 if (index < items.size())
	                 {
	                     item = getItem(index);
	                     if (!popupMode || !popupOpen)
	                     {
	                         // ignore invisible item selections
	                         if (item.appearanceMode != 0)
	                         {
	                             setSelected(index, true);
	                         
	                             if (popupMode)
	                                 openPopup();
	                             
	                             // Fixed selection fires selectCommand, or BaseMenu.SELECT_COMMAND
	                             // when none is set, in place of updateState.
	                             if (fixedSelection)
	                             {
	                                 FormBase form = getForm();
	                                 if (form != null)
	                                 {
	                                     Command select = selectCommand;
	                                     if (select == null)
	                                         select = BaseMenu.SELECT_COMMAND;
	                                     form.fireCommand(select);
	                                 }
	                             }
	                             else
	                                 updateState();
	                             
	                             activate();
	                             return true;
	                         }
	                     }
	                 }
	             }
	             
	             // Any other key is consumed while the list is in view and marks pendingClose, so
	             // that its release reopens the popup in keyReleased.
	             if (popupMode && (! popupOpen))
	             {
	                 pendingClose = true;
	                 result = true;
	             }
	         }
	         
	         return result;
	}

	/**
	    * Returns false while the popup is open; otherwise the default handling
	    * applies
	    */
	protected boolean keyRepeated(int keyCode, int gameAction) {
	    // Repeats are not consumed while only the caption is shown.
	    if (popupMode && popupOpen)
	         {
	             return false;
	         }
	         else
	             return super.keyRepeated(keyCode, gameAction);
	}

	/**
	    * Sets the state of the designated item in this ChoiceGroup
	    */
	protected void setItemSelected(ListItem item, boolean on) {
	    item.setSelected(on);
	}

	/**
	    * Selects the focused item on a press inside the form area and opens or
	    * closes the popup
	    */
	protected boolean keyReleased(int keyCode, int gameAction) {
	    FormBase f = getForm();
	         if (f.isFireKey(keyCode, gameAction))
	         {
	             ListItem item = (ListItem)focusedItem;
	             if (item != null && (!popupMode || !popupOpen))
	             {
	                 if (multipleSelection)
	                     setItemSelected(item, (! item.selected));
	                 else
	                     setSelected(focusIndex, true);
	 
	                 // Type 3 skips updateState; its fixed-selection path fires the select command
	                 // below instead.
	                 if (choiceType != 3)
	                     updateState();
	                 
	                 // The item's own command runs before the group's select command.
	                 if (item.hasCommand)
	                 {
	                     item.runCommand();
	                 }
	                 if (fixedSelection)
	                 {
	                     FormBase form = getForm();
	                     if (form != null)
	                     {
	                         Command select = selectCommand;
	                         if (select == null)
	                             select = BaseMenu.SELECT_COMMAND;
	                         form.fireCommand(select);
	                     }
	                 }
	             }
	                 
	             // the user can either open or close a popup
	             if (popupMode)
	             {                 
	                 // The fire key toggles between the caption and the item list.
	                 if (popupOpen)
	                 {
	                     invalidate();
	                     closePopup();
	                 }
	                 else
	                     openPopup();
	             }            
	             return true;
	         }
	         else if (pendingClose)
	         {
	             // The release of a key that handleKey consumed reopens the popup; the fire-key
	             // branch is checked first.
	             pendingClose = false;
	             openPopup();
	             return true;
	         }
	         else
	             return super.keyReleased(keyCode, gameAction);
	}

	/**
	    * sets command to restore
	    */
	protected void setSelectCommand(Command cmd) {
	    selectCommand = cmd;
	}

	/**
	    * Sets the specified font used to display this item
	    */
	public void setStyle(PropertyBag style) {
	    // Outside popup mode the base style handling applies unchanged.
	    if (!popupMode)
	         {
	             super.setStyle(style);
	         }
	         else
	         {
	             boolean layout = false;        
	             if (popupOpen)
	                 popup.setStyle(style);
	             else
	             {
	                 // Restyling while the list is shown returns the group to its caption and
	                 // schedules a new layout.
	                 popupOpen = true;
	                 layout = true;
	             }
	             
	             setStyle(style, true);
	             
	             FormBase form = getForm();
	             if (form != null)
	                 form.refreshItem(this);
	             
	             // use the label style from the given style, else the current one
	             PropertyBag labelStyle = null;
	             // The label style is read from key 3 of the given style, falling back to
	             // StyleRegistry.currentStyle. It is applied only when it differs from the label's
	             // current style.
	             if (style != null)
	                 labelStyle = (PropertyBag) style.getValue(3);
	             if (labelStyle == null)
	                 labelStyle = StyleRegistry.currentStyle;
	     
	             if (labelItem != null && labelStyle != null)
	             {
	                 if (labelItem.style != labelStyle)
	                     labelItem.setStyle(labelStyle);
	             }
	             
	             if (layout)
	                 invalidate();
	         }   
	}

	/**
	    * Applies the style to the open popup and its label and returns the
	    * previous style
	    */
	protected PropertyBag focus(PropertyBag style, int direction) {
	     if (popupMode && popupOpen)
	     {                
	         // Style precedence is focusedStyle, then the given style, then
	         // StyleRegistry.focusedStyle.
	         if (focusedStyle != null)
	             style = focusedStyle;
         else if (style == null)
             style = StyleRegistry.focusedStyle;
	         
	         // The previous style is returned so the caller can restore it; the label's style is
	         // kept in previousLabelStyle for the same purpose.
	         PropertyBag previousStyle = getStyle();
	         
	         popup.setStyle(style);
	         setStyle(style, true);
	         invalidate();
	         
	         if (labelItem != null)
	         {
	             PropertyBag labelStyle = (PropertyBag) style.getValue(3);
	             if (labelStyle != null)
	             {
	                 previousLabelStyle = labelItem.style;
	                 labelItem.setStyle(labelStyle);
	             }
	         }
	         
	               return previousStyle;
	     }
	     else
	     {
	         // When the list is in view, or outside popup mode, the base class handles focus.
	         return super.focus(style, direction);
	     }

	}

	/**
	    * Sets the specified style used to display this item
	    */
	protected void setStyle(PropertyBag style, boolean useEmptyStyle) {
	     // popup stays null until the constructor's type switch creates it, so the null check
	     // after this call covers any earlier call.
	     super.setStyle(style, useEmptyStyle);
	     
	     // propagate style to popup since the popup may become visible at any point 
	     if (popupMode && popup != null)
	         popup.setStyle(style);
	             
	         if ((popupMode) && (popup.icon == null))
	         {
	         }

	}

}
