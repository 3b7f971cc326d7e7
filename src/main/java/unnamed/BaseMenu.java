/*
 * List-style form whose single content item is a ChoiceGroup built from labels and icons or from
 * ready ListItems. The list type, fixed at construction to 1, 2 or 3, decides what happens when
 * the group gains its first item or becomes empty. Type 3 with a select command adds or removes
 * that command; every other case attaches or detaches the group itself. Item reads and edits are
 * passed to the group by index.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class BaseMenu extends FormBase {
    /**
     * Shared default select command of MIDP type ITEM (8) and priority 3; each new menu starts
     * with it.
     */
    public static final Command SELECT_COMMAND = new Command("Select", 8, 3);
    /**
     * Becomes null once removeCommand drops it, after which type 3 menus fall back to attaching
     * and detaching the group.
     */
    private Command selectCommand;
    protected int listType;
    protected ChoiceGroup commandGroup;

    public BaseMenu(String title, int type) {
        // Passes null icons, while the styled constructor below passes an empty icon array.
        this(title, type, new String[0], null, null);
    }

    public BaseMenu(String title, int type, PropertyBag style) {
        this(title, type, new String[0], new Image[0], style);
    }

    public BaseMenu(String title, int type, String[] items, Image[] icons, PropertyBag style) {
        this(title, type, ChoiceGroup.createItems(items, icons, type, style), style);
    }

    /**
     * The superclass is constructed before the type check, so a type other than 1, 2 or 3 throws
     * IllegalArgumentException after that work.
     */
    public BaseMenu(String title, int type, ListItem[] items, PropertyBag style) {
        super(title, style, false);
        this.selectCommand = SELECT_COMMAND;
        if (type != 1 && type != 2 && type != 3) {
            throw new IllegalArgumentException();
        }
        this.listType = type;
        this.commandGroup = new ChoiceGroup(null, this.listType, items, style, true);
        // The group is given focus and a back reference to this form before it becomes the form's
        // content.
        this.commandGroup.focusPending = true;
        this.commandGroup.form = this;
        this.commandGroup.focused = true;
        this.content = this.commandGroup;
    }

    public String getLabel(int elementIndex) {
        return getListItem(elementIndex).getText();
    }

    public Image getImage(int elementIndex) {
        return getListItem(elementIndex).getIcon();
    }

    public ListItem getListItem(int index) {
        return (ListItem) this.commandGroup.getItem(index);
    }

    public int appendItem(String text, Image icon) {
        return appendItemWithStyle(text, icon, null);
    }

    public int appendItemWithStyle(String text, Image icon, PropertyBag style) {
        return appendListItem(new ListItem(text, icon, this.listType, style));
    }

    /**
     * A result of 0 is treated as the first item: type 3 menus with a select command show that
     * command, other menus attach the group.
     */
    public int appendListItem(ListItem item) {
        int result = this.commandGroup.append(item);
        if (result == 0) {
            if (this.listType == 3 && this.selectCommand != null) {
                addCommand(this.selectCommand);
            } else {
                attachGroup(this.commandGroup.displayMode, this.commandGroup);
            }
        }
        return result;
    }

    public void replaceItemWithStyle(int itemIndex, String text, Image icon, PropertyBag style) {
        setItem(itemIndex, new ListItem(text, icon, this.listType, style));
    }

    public void setItem(int itemIndex, ListItem item) {
        this.commandGroup.setItem(itemIndex, item);
    }

    public void replaceItem(int itemIndex, String text, Image icon) {
        setItemWithStyle(itemIndex, text, icon, null);
    }

    public void setItemWithStyle(int itemIndex, String text, Image icon, PropertyBag style) {
        this.commandGroup.setItem(itemIndex, text, icon, style);
    }

    /**
     * Mirrors appendListItem: when the last item goes, the select command is removed or the group
     * detached.
     */
    public void deleteItem(int itemIndex) {
        this.commandGroup.delete(itemIndex);
        if (this.commandGroup.size() == 0) {
            if (this.listType == 3 && this.selectCommand != null) {
                super.removeCommand(this.selectCommand);
            } else {
                detachGroup(this.commandGroup);
            }
        }
    }

    /**
     * Removes the command or detaches the group unconditionally, even if the list was already
     * empty.
     */
    public void deleteAll() {
        this.commandGroup.deleteAll();
        if (this.listType == 3 && this.selectCommand != null) {
            super.removeCommand(this.selectCommand);
        } else {
            detachGroup(this.commandGroup);
        }
    }

    public int getSelectedIndex() {
        return this.commandGroup.getSelectedIndex();
    }

    public void setSelected(int itemIndex, boolean selected) {
        this.commandGroup.setSelected(itemIndex, selected);
    }

    /**
     * Clearing selectCommand here stops later appends from re-adding a command the caller removed.
     */
    public void removeCommand(Command command) {
        if (command == this.selectCommand) {
            this.selectCommand = null;
        }
        super.removeCommand(command);
    }

    /**
     * Only type 3 lists react; the old command is removed and the new one is shown only while
     * items exist, e.g. with size 0 it is just stored and handed to the group.
     */
    public void setSelectCommand(Command command) {
        if (this.listType == 3) {
            if (this.selectCommand != null) {
                super.removeCommand(this.selectCommand);
            }
            this.selectCommand = command;
            if (this.commandGroup.size() > 0 && command != null) {
                addCommand(command);
            }
            this.commandGroup.setSelectCommand(command);
        }
    }

    protected String getTypeName() {
        return "list";
    }
}
