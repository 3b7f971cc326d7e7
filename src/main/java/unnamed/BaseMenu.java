package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class BaseMenu extends FormBase {
    public static final Command SELECT_COMMAND = new Command("Select", 8, 3);
    private Command selectCommand;
    protected int listType;
    protected ChoiceGroup commandGroup;

    public BaseMenu(String title, int listTypeOrSelectCommand) {
        this(title, listTypeOrSelectCommand, new String[0], null, null);
    }

    public BaseMenu(String title, int listTypeOrSelectCommand, PropertyBag action) {
        this(title, listTypeOrSelectCommand, new String[0], new Image[0], action);
    }

    public BaseMenu(String title, int elementId, String[] items, Image[] icons, PropertyBag action) {
        this(title, elementId, ChoiceGroup.createItems(items, icons, elementId, action), action);
    }

    public BaseMenu(String title, int type, ListItem[] items, PropertyBag action) {
        super(title, action, false);
        this.selectCommand = SELECT_COMMAND;
        if (type != 1 && type != 2 && type != 3) {
            throw new IllegalArgumentException();
        }
        this.listType = type;
        this.commandGroup = new ChoiceGroup(null, this.listType, items, action, true);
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
        return appendItemWithCallback(text, icon, null);
    }

    public int appendItemWithCallback(String text, Image icon, PropertyBag action) {
        return appendListItem(new ListItem(text, icon, this.listType, action));
    }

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

    public void replaceItemWithCallback(int itemIndex, String text, Image icon, PropertyBag action) {
        setItem(itemIndex, new ListItem(text, icon, this.listType, action));
    }

    public void setItem(int itemIndex, ListItem item) {
        this.commandGroup.setItem(itemIndex, item);
    }

    public void replaceItem(int itemIndex, String text, Image icon) {
        setItemWithCallback(itemIndex, text, icon, null);
    }

    public void setItemWithCallback(int itemIndex, String text, Image icon, PropertyBag action) {
        this.commandGroup.setItem(itemIndex, text, icon, action);
    }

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

    public void removeCommand(Command command) {
        if (command == this.selectCommand) {
            this.selectCommand = null;
        }
        super.removeCommand(command);
    }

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
