/*
 * Builds and runs a form that creates, edits or shows a profile whose fields come from a template.
 * onFinished rebuilds every item and command from the template and from either a fresh profile or
 * an existing one. For each template entry, addComponent makes a text field, an option list or a
 * checkbox and records its starting value. commandAction and matches move between this form,
 * confirm alerts and other screens, and the Save path runs on a wait screen: refresh(1) calls
 * saveProfile, and getScreen may then reopen the form read-only on the first matching profile. The
 * components and componentValues vectors, the item positions laid out by onFinished and the
 * avatarChanged, joinPending and attachmentRemoved flags are shared by all these paths, so
 * onFinished must run before anything reads the widgets.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own command listener, as the listener of the Join button item, and as the target
 * object a wait screen is started with when saving.
 */
public class ProfileForm extends ItemForm implements ScreenHost, SelectionCallback, ActionListener, CommandListener
{
    private Command backCommand;
    private Command saveCommand;
    private Command avatarCommand;
    private Command joinCommand;
    private Command previousCommand;
    private Command historyCommand;
    private Command freeChatCommand;
    private Command deleteCommand;
    private Command deleteAttachmentCommand;
    private Command reportAbuseCommand;
    private Command friendToggleCommand;
    private Command blockToggleCommand;
    /**
     * Shared application context; its screens registry hands out other screens by byte id and
     * keeps the back stack used by pushScreen and showPrevious.
     */
    private AppContext2 controller;
    private ProfileRegistry profileStore;
    /**
     * Field layout the form is built from: entry i of getEntries() describes field i of the
     * profile, and it gives that field's type, label, subtype and options.
     */
    private SessionInfo template;
    /**
     * One widget per editable field, in template order. componentValues holds each widget's
     * starting value at the same index: the text for a text field, an Integer list index for an
     * option list and a Boolean for a checkbox. hasUnsavedChanges and saveProfile read both
     * vectors by template row. The rows line up in edit mode, where each of the three field kinds
     * adds exactly one entry to each vector.
     */
    private Vector components;
    private Vector componentValues;
    /**
     * Filled by the store's addProfile during a save; getScreen shows its first element read-only
     * when it is not empty.
     */
    private Vector results;
    /**
     * Working profile that the widgets are copied into and that is saved. Several commands first
     * replace it with existingProfile when that is set.
     */
    private Callback profile;
    private Displayable nextScreen;
    /**
     * Non-null means edit or view mode. After an aborted save, saveProfile sets it to the working
     * profile, so the next rebuild keeps the values that were typed.
     */
    private Callback existingProfile;
    /**
     * Picks the template for a new profile; unused once existingProfile is set, because the
     * template is then found by the profile's schema id.
     */
    private int categoryId;
    private ContactInfo user;
    private boolean confirmingSave;
    private boolean confirmingDelete;
    /**
     * Makes sure the "Include:" heading appears once, before the first editable checkbox;
     * onFinished and setExistingProfile set it again.
     */
    private boolean includeHeaderPending;
    private boolean readOnly;
    private TextField noteField;
    /**
     * Avatar path the form was opened with, or "" when there is none; setAvatarPath compares each
     * new pick against it.
     */
    private String avatarUrl;
    /**
     * Avatar chosen but not yet saved. saveProfile moves it into the profile, and redraws show it
     * in place of the saved one.
     */
    private String pendingAvatarPath;
    private String joinTitle;
    private String joinMessage;
    private boolean attachmentRemoved;
    private boolean joinPending;
    private boolean avatarChanged;
    /**
     * Set to "0" by the static block. It is stored for an option list with nothing chosen and as
     * the placeholder value of each checkbox row.
     */
    private static String defaultChoice;
    /**
     * True only after a save reached the store; getScreen needs it before it can open a matching
     * profile.
     */
    private boolean saved;
    /**
     * Set only by the Save command. It is cleared at the start of every command and by getScreen,
     * so only a save started that way can open the read-only match.
     */
    private boolean matchPending;
    /**
     * Alert built when a save aborts; getDisplayable returns it, and it is null after a save that
     * succeeds.
     */
    private Displayable warningScreen;
    
    /**
     * Compares each widget with its starting value in componentValues. A changed avatar counts as
     * a change before any widget is read.
     */
    private boolean hasUnsavedChanges() {
        final int count = template.getCount();
        final String text = "";
        if (avatarChanged) {
            return true;
        }
        // A pending join or a removed attachment skips the loop and reaches the final return true.
        if (!joinPending && !attachmentRemoved) {
            for (int i = 0; i < count; ++i) {
                final int type = ((FieldDefinition)template.getEntries().elementAt(i)).getType();
                if (type == 0) {
                    final TextField field = (TextField)components.elementAt(i);
                    if (!((String)componentValues.elementAt(i)).equals(field.getText())) {
                        return true;
                    }
                }
                // For an option list, only a selected index that differs from the starting one
                // counts. With a starting index of 2, a flag set at index 3 returns true.
                if (type == 6) {
                    final ChoiceGroup choice = (ChoiceGroup)components.elementAt(i);
                    final int choiceCount = choice.size();
                    final Integer selected = (Integer)componentValues.elementAt(i);
                    final boolean[] flags = new boolean[choiceCount];
                    choice.getSelectedFlags(flags);
                    for (int k = 0; k < choiceCount; ++k) {
                        if (flags[k] && k != selected.intValue()) {
                            return true;
                        }
                    }
                }
                // Each checkbox group has a single element, so its checked state is compared
                // directly with the stored Boolean.
                if (type == 9) {
                    final Boolean flag = (Boolean)componentValues.elementAt(i);
                    if (((ChoiceGroup)components.elementAt(i)).isSelected(0) != flag.booleanValue()) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }
    
    /**
     * Returns true when another stored profile with the same schema already uses this first value.
     * A match whose buildKey equals id is the profile being saved, so it is skipped. For example,
     * saving key K with name x and schema 7 returns true only if a profile named x with schema 7
     * and a different key is stored.
     */
    private boolean isIdTaken(final String id, final String name, final long time) {
        final ProfileStore connection = this.controller.getConnection();
        final Vector profiles = connection.getUserProfiles();
        for (int i = 0; i < profiles.size(); ++i) {
            final Callback profile = (Callback)profiles.elementAt(i);
            final String profileName = profile.getFirstValue();
            final long stamp = profile.getSchemaId();
            if (name.equals(profileName) && time == stamp) {
                if (!id.equals(profile.buildKey())) {
                    return true;
                }
                continue;
            }
        }
        return false;
    }
    
    /**
     * Copies every widget back into the profile, one value per template row, then stores the
     * profile and sends it out again. On an empty first value or a duplicate ID it pushes this
     * form, shows a warning alert and throws SaveAbortedException unchecked. The caller, refresh,
     * then stops before it navigates.
     */
    private void saveProfile() {
        this.saved = false;
        this.warningScreen = null;
        final int count = this.template.getCount();
        int i = 0;
        // When editing, the old values are cleared so the loop can append a complete new set.
        // Setting i to 1 lets unchecked boxes clear any phone, email or blog the stored profile
        // already holds. A new profile starts with none of these, so nothing is cleared while i is
        // 0.
        if (this.existingProfile != null) {
            this.profile = this.existingProfile;
            i = 1;
            this.profile.resetValues();
        }
        // The avatar is written only if it changed. A pending path is stored, and a change with no
        // pending path removes the avatar.
        if (this.avatarChanged) {
            if (this.pendingAvatarPath != null) {
                this.profile.setAvatarPath(this.pendingAvatarPath);
                this.pendingAvatarPath = null;
            }
            else {
                this.profile.setAvatarPath(null);
            }
            this.avatarChanged = false;
        }
        for (int row = 0; row < count; ++row) {
            final FieldDefinition entry = (FieldDefinition)this.template.getEntries().elementAt(row);
            final int type = entry.getType();
            // Text is stored trimmed, so "  x " is saved as "x", while hasUnsavedChanges compares
            // the untrimmed text.
            if (type == 0) {
                final TextField field = (TextField)this.components.elementAt(row);
                this.profile.addValue(field.getText().trim());
            }
            // List index 0 is the "--Select--" entry, so index k maps to option k - 1. Selecting
            // index 2 among options with values 5, 7 and 9 stores "7". Index 0, or no selection,
            // stores defaultChoice.
            if (type == 6) {
                final ChoiceGroup choice = (ChoiceGroup)this.components.elementAt(row);
                final int choiceCount = choice.size();
                final boolean[] flags = new boolean[choiceCount];
                choice.getSelectedFlags(flags);
                RecordField rf = null;
                boolean any = false;
                for (int k = 0; k < choiceCount; ++k) {
                    if (flags[k]) {
                        any = true;
                        if (k != 0) {
                            rf = (RecordField)entry.getOptions().elementAt(k - 1);
                            this.profile.addValue(Integer.toString(rf.getValue()));
                        }
                        else {
                            this.profile.addValue(this.defaultChoice);
                        }
                    }
                }
                if (!any) {
                    this.profile.addValue(this.defaultChoice);
                }
            }
            // A checkbox row stores a placeholder value so the profile keeps one value per row.
            // Subtypes 2, 3 and 4 then copy the user's phone, email or URL from the user record
            // when the box is checked.
            if (type == 9) {
                final ChoiceGroup choice = (ChoiceGroup)this.components.elementAt(row);
                this.profile.addValue(this.defaultChoice);
                if (entry.getSubtype() == 2) {
                    if (choice.isSelected(0)) {
                        this.profile.setPhone(this.user.getPhone());
                    }
                    else if (i != 0) {
                        this.profile.setPhone(null);
                    }
                }
                if (entry.getSubtype() == 3) {
                    if (choice.isSelected(0)) {
                        this.profile.setEmail(this.user.getEmail());
                    }
                    else if (i != 0) {
                        this.profile.setEmail(null);
                    }
                }
                // Any other subtype needs no more work, so the loop moves on to the next row.
                if (entry.getSubtype() != 4) {
                    continue;
                }
                if (choice.isSelected(0)) {
                    this.profile.setBlogUrl(this.user.getUrl());
                }
                else {
                    if (i == 0) {
                        continue;
                    }
                    this.profile.setBlogUrl(null);
                }
            }
        }
        final ProfileStore store = this.controller.getConnection();
        // A profile without a first value is never stored; the duplicate check and the store call
        // both sit inside this branch.
        if (this.profile.hasFirstValue()) {
            if (this.isIdTaken(this.profile.buildKey(), this.profile.getFirstValue(), this.profile.getSchemaId())) {
                // This form is pushed before the alert so the alert can return to it.
                // existingProfile then keeps the entered values for the next rebuild.
                this.controller.screens.pushScreen(this);
                this.warningScreen = this.controller.screens.getScreen((byte)23);
                ((Alert)this.warningScreen).setTitle("Warning");
                ((Alert)this.warningScreen).setMessage("This ID is already being used.\nPlease use another one.");
                ((Alert)this.warningScreen).show();
                this.saved = false;
                this.existingProfile = this.profile;
                // Written as throw so the compiler sees the branch end; the checked exception
                // leaves refresh without being declared.
                throw sneakyThrow(new SaveAbortedException());
            }
            // A pending join attaches the chosen title and message. Otherwise a removal request
            // clears the attachment. Each flag is reset once it has been applied.
            if (this.joinPending) {
                this.profile.setAttachment(this.joinTitle, this.joinMessage);
                this.joinPending = false;
            }
            else if (this.attachmentRemoved) {
                this.profile.clearAttachment();
                this.attachmentRemoved = false;
            }
            // The vector returned here becomes results; getScreen opens its first element.
            this.results = store.addProfile(this.profile);
            this.saved = true;
            this.controller.flushConnection();
            // the phones in range get the saved profile (the save runs on the wait screen's thread)
            AlertDispatcher.getInstance().resendProfiles();
        }
        else {
            this.saved = false;
            this.existingProfile = this.profile;
            this.controller.screens.pushScreen(this);
            this.warningScreen = this.controller.screens.getScreen((byte)23);
            ((Alert)this.warningScreen).setTitle("System error");
            ((Alert)this.warningScreen).setMessage("You must fill in at least your ID!");
            ((Alert)this.warningScreen).setPositiveLabel("Yes");
            ((Alert)this.warningScreen).show();
            throw sneakyThrow(new SaveAbortedException());
        }
    }
    
    /**
     * Records a pick from the avatar screen only when it differs from what the form opened with.
     * With avatarUrl "", a null path is no change and leaves avatarChanged false. A path of
     * "/a.png" sets pendingAvatarPath and avatarChanged.
     */
    protected void setAvatarPath(final String path) {
        if ((path != null && path.equals(this.avatarUrl)) || (path == null && this.avatarUrl.length() == 0)) {
            this.avatarChanged = false;
        }
        else {
            this.pendingAvatarPath = path;
            this.avatarChanged = true;
        }
    }
    
    protected Displayable asDisplayable() {
        return this;
    }
    
    /**
     * Takes effect on the next onFinished, which then builds display-only text, the note field and
     * the viewer commands.
     */
    protected void setReadOnly(final boolean readOnly) {
        this.readOnly = readOnly;
    }
    
    /**
     * Appends the items for template entry index. In edit mode each text field, option list or
     * checkbox also adds one widget and its starting value. In read-only mode, option lists and
     * checkboxes become plain text and add nothing to components. existing supplies the current
     * values and is read without a null check in read-only mode.
     */
    private void addComponent(final int index, final SessionInfo info, final Callback existing, final int type, final String label) {
        Vector values = new Vector();
        boolean hasValue = false;
        // For a new profile, values stays empty and each text field starts blank; for an existing
        // one, values is indexed by field position.
        if (existing != null) {
            values = existing.getValues();
        }
        final FieldDefinition entry = (FieldDefinition)info.getEntries().elementAt(index);
        if (type == 0) {
            TextField field;
            if (!this.readOnly) {
                if (existing != null) {
                    field = new TextField("", (String)values.elementAt(index), 50, this.controller.mapKeyCode(type));
                }
                else {
                    field = new TextField("", "", 50, this.controller.mapKeyCode(type));
                }
            }
            else {
                field = new TextField("", (String)values.elementAt(index), 50, this.controller.mapKeyCode(type) | 0x20000);
            }
            // The starting value is read back from the widget, so hasUnsavedChanges compares the
            // widget text with the text the widget actually began with.
            this.componentValues.addElement(field.getText());
            this.appendText(label, StyleRegistry.labelTextStyle);
            this.addItemWithStyle(field, StyleRegistry.textFieldBorderStyle);
            this.components.addElement(field);
        }
        else if (type == 6) {
            if (!this.readOnly) {
                final ChoiceGroup choice = new ChoiceGroup("", this.controller.mapKeyCode(type), StyleRegistry.choiceOfDetailsContentStyle);
                final int valueCount = entry.getOptionCount();
                // Putting "--Select--" first shifts every option one place, so option k sits at
                // list index k + 1.
                choice.append("--Select--", (Image)null);
                final Vector entries = entry.getOptions();
                for (int k = 0; k < valueCount; ++k) {
                    choice.append(((RecordField)entries.elementAt(k)).getName(), (Image)null);
                }
                this.appendText(label, StyleRegistry.labelTextStyle);
                this.addItemWithStyle(choice, StyleRegistry.labelTextStyle);
                // Maps the stored value back to a list index. A value of 0 means nothing was
                // chosen and records index 0. Any other value gives indexOfValue + 1: value 7
                // among options 5, 7 and 9 selects index 2.
                if (existing != null) {
                    final int selectedValue = existing.getValue(index);
                    final int selectedIndex = entry.indexOfValue(selectedValue) + 1;
                    int choiceIndex;
                    if (selectedValue != 0) {
                        choiceIndex = entry.indexOfValue(selectedValue) + 1;
                    }
                    else {
                        choiceIndex = -1;
                    }
                    if (choiceIndex != -1) {
                        choice.setSelected(choiceIndex, true);
                        this.componentValues.addElement(new Integer(choiceIndex));
                    }
                    else {
                        this.componentValues.addElement(new Integer(0));
                    }
                }
                else {
                    this.componentValues.addElement(new Integer(0));
                }
                this.components.addElement(choice);
            }
            else {
                this.appendText(label, StyleRegistry.labelTextStyle);
                // Read-only view shows the stored option's name, or an empty text item when the
                // value is 0 or indexOfValue yields -1.
                int valueIndex = -1;
                final int selectedValue = existing.getValue(index);
                if (selectedValue != 0) {
                    valueIndex = entry.indexOfValue(selectedValue);
                }
                if (valueIndex != -1) {
                    this.appendText(((RecordField)entry.getOptions().elementAt(valueIndex)).getName(), StyleRegistry.labelTextStyle);
                }
                else {
                    this.appendText("", StyleRegistry.labelTextStyle);
                }
            }
        }
        else if (type == 9) {
            // The heading and its spacer are added only before the first editable checkbox of a
            // build.
            if (this.includeHeaderPending && !this.readOnly) {
                this.appendText("Include:", StyleRegistry.labelTextStyle);
                this.appendLabel("");
                this.includeHeaderPending = false;
            }
            if (!this.readOnly) {
                // A one-element group serves as the checkbox. It starts checked when the existing
                // profile already holds that contact detail, and its starting Boolean records the
                // same state.
                final ChoiceGroup choice = new ChoiceGroup("", 2, StyleRegistry.checkboxStyle);
                choice.append(entry.getLabel(), (Image)null, StyleRegistry.checkboxStyle);
                if (existing != null) {
                    if (entry.getSubtype() == 2 && existing.getPhone() != null) {
                        hasValue = true;
                        choice.setSelected(0, true);
                    }
                    if (entry.getSubtype() == 3 && existing.getEmail() != null) {
                        hasValue = true;
                        choice.setSelected(0, true);
                    }
                    if (entry.getSubtype() == 4 && existing.getBlogUrl() != null) {
                        hasValue = true;
                        choice.setSelected(0, true);
                    }
                }
                this.components.addElement(choice);
                this.componentValues.addElement(new Boolean(hasValue));
                this.addItemWithStyle(choice, StyleRegistry.checkboxStyle);
            }
            else {
                // Read-only view prints a contact detail only when the profile carries it, so a
                // missing detail adds no item.
                if (entry.getSubtype() == 2 && existing.getPhone() != null) {
                    this.appendText("Cell phone number: " + existing.getPhone(), StyleRegistry.checkboxStyle);
                }
                if (entry.getSubtype() == 3 && existing.getEmail() != null) {
                    this.appendText("Email: " + existing.getEmail(), StyleRegistry.checkboxStyle);
                }
                if (entry.getSubtype() == 4 && existing.getBlogUrl() != null) {
                    this.appendText("Blog / Site: " + existing.getBlogUrl(), StyleRegistry.checkboxStyle);
                }
            }
        }
    }
    
    /**
     * Sets defaults and fetches the shared context and the user's own contact record. Widgets and
     * commands are not created until onFinished.
     */
    public ProfileForm() {
        super(null, StyleRegistry.profileDetailsFormStyle);
        this.confirmingSave = false;
        this.confirmingDelete = false;
        this.includeHeaderPending = true;
        this.readOnly = false;
        this.avatarUrl = "";
        this.pendingAvatarPath = null;
        this.attachmentRemoved = false;
        this.saved = false;
        this.warningScreen = null;
        this.controller = AppContext2.getInstance();
        this.user = ProfileStore.getInstance().getPleexIdStore();
        this.components = new Vector();
        this.componentValues = new Vector();
        this.results = new Vector();
    }
    
    /**
     * Rebuilds the whole form from scratch. It clears the items and vectors, replaces the
     * commands, then lays out the header icon, the fields with the avatar slot after the first
     * one, the attachment slot, and either the Join button or the note. It runs again after an
     * attachment is deleted, from refresh(2) and from getScreen, so it must cope with repeated
     * runs.
     */
    public void onFinished() {
        this.clearItems();
        this.includeHeaderPending = true;
        this.pendingAvatarPath = null;
        this.components.removeAllElements();
        this.componentValues.removeAllElements();
        this.results.removeAllElements();
        // Commands from the previous run are removed through the old references before new ones
        // replace them; the null checks cover the first run.
        if (this.backCommand != null) {
            this.removeCommand(this.backCommand);
        }
        if (this.saveCommand != null) {
            this.removeCommand(this.saveCommand);
        }
        if (this.avatarCommand != null) {
            this.removeCommand(this.avatarCommand);
        }
        if (this.previousCommand != null) {
            this.removeCommand(this.previousCommand);
        }
        if (this.historyCommand != null) {
            this.removeCommand(this.historyCommand);
        }
        if (this.freeChatCommand != null) {
            this.removeCommand(this.freeChatCommand);
        }
        if (this.deleteCommand != null) {
            this.removeCommand(this.deleteCommand);
        }
        if (this.deleteAttachmentCommand != null) {
            this.removeCommand(this.deleteAttachmentCommand);
        }
        if (this.reportAbuseCommand != null) {
            this.removeCommand(this.reportAbuseCommand);
        }
        if (this.friendToggleCommand != null) {
            this.removeCommand(this.friendToggleCommand);
        }
        if (this.blockToggleCommand != null) {
            this.removeCommand(this.blockToggleCommand);
        }
        if (this.joinCommand != null) {
            this.removeCommand(this.joinCommand);
        }
        AppContext2.collectGarbage();
        this.backCommand = AppContext2.createReturnCommand();
        this.saveCommand = new Command("Save", 4, 1);
        this.avatarCommand = new Command("Avatar", 4, 1);
        this.joinCommand = new Command("Join", 8, 1);
        this.previousCommand = new Command("Previous", 8, 1);
        this.historyCommand = new Command("History", 8, 1);
        this.freeChatCommand = new Command("Free chat", 8, 1);
        this.deleteCommand = new Command("Delete", 8, 1);
        this.deleteAttachmentCommand = new Command("Delete the attachment", 8, 1);
        this.reportAbuseCommand = new Command("Report abuse", 4, 1);
        // The title follows the mode. Read-only mode then overrides it and clears the
        // pending-change flags, so a profile being viewed never looks modified.
        if (this.existingProfile == null) {
            this.setTitle("Create a new profile");
        }
        else {
            this.setTitle("Modify Profile");
        }
        if (this.readOnly) {
            this.setTitle("Profile met");
            this.attachmentRemoved = false;
            this.joinPending = false;
            this.avatarChanged = false;
        }
        this.profileStore = ProfileRegistry.getInstance();
        // New profile: opens the connection, loads the template for categoryId and starts an empty
        // profile from the template's token.
        if (this.existingProfile == null) {
            this.controller.openConnection();
            this.template = this.profileStore.getProfile(this.categoryId);
            Image image = this.controller.loadIcon(this.template.getToken(), 0);
            this.appendImageOnly(image);
            this.appendLabel("");
            final int count = this.template.getCount();
            this.profile = new Callback(this.template.getToken());
            for (int i = 0; i < count; ++i) {
                // room for the avatar (item 4, see matches) right after the first field
                if (i == 1) {
                    this.appendImageOnly(null);
                    this.appendLabel("");
                }
                final FieldDefinition entry = (FieldDefinition)this.template.getEntries().elementAt(i);
                this.addComponent(i, this.template, null, entry.getType(), entry.getLabel());
            }
        }
        else {
            // Edit or view: the template is found by the profile's schema id, and the loop runs
            // over the profile's field count.
            this.profile = this.existingProfile;
            final int componentCount = this.existingProfile.getFieldCount();
            final long profileId = this.existingProfile.getSchemaId();
            this.template = this.profileStore.findProfile(profileId);
            Image image = this.controller.loadIcon(profileId, 0);
            this.appendImageOnly(image);
            this.appendLabel("");
            for (int i = 0; i < componentCount; ++i) {
                // the avatar goes right after the first field
                if (i == 1) {
                    // A pending pick takes priority over the saved avatar, so a rebuild still
                    // shows an unsaved choice. If the image fails to load, the slot is left empty.
                    // avatarUrl is not changed here, so later picks are still compared with the
                    // saved path.
                    if (this.pendingAvatarPath != null) {
                        try {
                            image = Image.createImage(this.pendingAvatarPath);
                        }
                        catch (IOException e2) {
                            image = null;
                        }
                        this.appendImageOnly(image);
                        this.appendLabel("");
                    }
                    else if (this.existingProfile.getAvatarPath() != null) {
                        try {
                            this.avatarUrl = this.existingProfile.getAvatarPath();
                            image = Image.createImage(this.avatarUrl);
                        }
                        catch (IOException e2) {
                            image = null;
                        }
                        this.appendImageOnly(image);
                        this.appendLabel("");
                    }
                    else {
                        // "" is the value setAvatarPath treats as having no avatar.
                        this.avatarUrl = "";
                        this.appendImageOnly(null);
                        this.appendLabel("");
                    }
                }
                final FieldDefinition entry = (FieldDefinition)this.template.getEntries().elementAt(i);
                this.addComponent(i, this.template, this.existingProfile, entry.getType(), entry.getLabel());
            }
        }
        boolean hasAttachment;
        if (this.existingProfile == null) {
            hasAttachment = (this.profile.getAttachmentName() != null);
        }
        else {
            hasAttachment = (this.existingProfile.getAttachmentName() != null);
        }
        // Shows the attachment image and its name. A removed or missing attachment still adds an
        // empty image and text, so the item count stays the same.
        if (hasAttachment && !this.attachmentRemoved) {
            Image image;
            try {
                image = Image.createImage("/trombone.png");
            }
            catch (IOException e3) {
                image = null;
            }
            this.appendImage(image, StyleRegistry.fileSharedStyle);
            this.appendText(this.existingProfile.getAttachmentName(), StyleRegistry.fileSharedStyle);
        }
        else {
            // room for a joined file (see matches)
            this.appendImage(null, StyleRegistry.fileSharedStyle);
            this.appendText("", StyleRegistry.fileSharedStyle);
        }
        // An editable form ends with a spacer and the Join button, and a read-only form ends with
        // the note label and its field. The offsets used in matches count back over these two
        // trailing items.
        if (!this.readOnly) {
            this.appendLabel("");
            final TextItem joinItem = new TextItem("", "Join", 2, StyleRegistry.addressBookBackupButtonStyle);
            joinItem.setDefaultCommand(this.joinCommand);
            joinItem.setListener(this);
            this.addItem(joinItem);
        }
        if (this.readOnly) {
            this.appendLabel("Note :");
            this.noteField = new TextField("", this.existingProfile.getNote(), 300, 0);
            this.addItem(this.noteField);
        }
        this.addCommand(this.backCommand);
        if (!this.readOnly) {
            this.addCommand(this.saveCommand);
            this.addCommand(this.avatarCommand);
            this.addCommand(this.joinCommand);
        }
        else {
            this.addCommand(this.historyCommand);
            this.addCommand(this.freeChatCommand);
            // The friend and block commands are labelled from the profile's current state and are
            // swapped in commandAction when toggled.
            if (this.profile.isFriend()) {
                this.friendToggleCommand = new Command("Remove from my friends' list", 4, 1);
            }
            else {
                this.friendToggleCommand = new Command("Add to my friends' list", 4, 1);
            }
            this.addCommand(this.friendToggleCommand);
            this.addCommand(this.deleteCommand);
            if (this.profile.isBlocked()) {
                this.blockToggleCommand = new Command("Unblock", 4, 1);
            }
            else {
                this.blockToggleCommand = new Command("Block", 4, 1);
            }
            this.addCommand(this.blockToggleCommand);
            this.addCommand(this.reportAbuseCommand);
        }
        // Deleting the attachment is offered only while an attachment is shown.
        if (hasAttachment && !this.attachmentRemoved) {
            this.addCommand(this.deleteAttachmentCommand);
        }
        this.setCommandListener(this);
    }
    
    /**
     * null means a new profile. Takes effect on the next onFinished, and resets the heading flag
     * for that build.
     */
    protected void setExistingProfile(final Callback existingProfile) {
        this.existingProfile = existingProfile;
        this.includeHeaderPending = true;
    }
    
    /**
     * Marks a join as pending. saveProfile attaches the title and message, and matches shows the
     * message in the attachment slot.
     */
    protected void setJoinText(final String title, final String message) {
        this.joinTitle = title;
        this.joinMessage = message;
        this.joinPending = true;
    }
    
    protected void setCategoryId(final int categoryId) {
        this.categoryId = categoryId;
    }
    
    /**
     * Handles the answer to a confirm alert this form raised. With no confirmation pending, it
     * redraws the avatar slot and the attachment items from pending or saved state. Returns false
     * after it navigates away, and true otherwise, including when a delete is declined.
     */
    public boolean matches(final Alert alert) {
        if (this.confirmingDelete) {
            this.confirmingDelete = false;
            if (alert.isConfirmed()) {
                try {
                    // keeps the IOException handler valid even when deleteProfile declares none
                    if (false) {
                        throw (IOException)null;
                    }
                    // On a confirmed delete the profile is removed, an IOException is ignored, and
                    // the previous screen is shown.
                    ProfileStore.getInstance().removeProfile(this.existingProfile);
                }
                catch (IOException ex) {}
                this.controller.screens.showPrevious();
                return false;
            }
        }
        else {
            // Yes to the save question starts the wait screen with this form and action 1.
            // matchPending is false here, so getScreen(16) returns the registry's screen instead
            // of a match.
            if (this.confirmingSave) {
                AppContext2.collectGarbage();
                this.confirmingSave = false;
                if (alert.isConfirmed()) {
                    final Displayable progressScreen = this.controller.screens.getScreen((byte)26);
                    ((WaitScreen)progressScreen).addLabelCommand("Saving profile...");
                    MainCanvas2.show(this.controller.getDisplay(), progressScreen);
                    ((WaitScreen)progressScreen).start(this, 1, (byte)16);
                    AlertDispatcher.getInstance().resendProfiles();
                    return false;
                }
                // No: the form closes without saving, going to the category list when no profiles
                // exist and otherwise to a rebuilt screen 16. The avatar, join and removal flags
                // are cleared.
                if (this.controller.getConnection().getUserProfiles().size() <= 0) {
                    final CategoryScreen categoryScreen = (CategoryScreen)this.controller.screens.getScreen((byte)9);
                    final Displayable progressScreen = this.controller.screens.getScreen((byte)26);
                    ((WaitScreen)progressScreen).addLabelCommand("List of categories...");
                    MainCanvas2.show(this.controller.getDisplay(), progressScreen);
                    ((WaitScreen)progressScreen).start(categoryScreen, 1, (byte)9);
                }
                else {
                    this.nextScreen = this.controller.screens.getScreen((byte)16);
                    ((ContentScreen)this.nextScreen).onFinished();
                    MainCanvas2.show(this.controller.getDisplay(), this.nextScreen);
                }
                this.avatarChanged = false;
                this.attachmentRemoved = false;
                this.joinPending = false;
                return false;
            }
            if (this.pendingAvatarPath != null) {
                Image image;
                try {
                    image = Image.createImage(this.pendingAvatarPath);
                }
                catch (IOException e) {
                    image = null;
                }
                // Index 4 is the avatar slot from onFinished: icon, spacer, then two items for a
                // first field that is a text field or an option list.
                this.setItem(4, new ScrollableItem("", image, 1, ""));
            }
            else if (this.profile.getAvatarPath() != null) {
                Image image;
                try {
                    image = Image.createImage(this.profile.getAvatarPath());
                }
                catch (IOException e2) {
                    image = null;
                }
                this.setItem(4, new ScrollableItem("", image, 1, ""));
            }
            // Same as joinPending || (!attachmentRemoved && name != null): a pending join shows
            // its message, and otherwise the stored attachment name is shown unless it was
            // removed.
            if (this.joinPending || (!this.joinPending && !this.attachmentRemoved && this.profile.getAttachmentName() != null)) {
                Image image2;
                try {
                    image2 = Image.createImage("/trombone.png");
                }
                catch (IOException e3) {
                    image2 = null;
                }
                // The attachment image and text sit fourth and third from the end, ahead of the
                // two trailing items.
                this.setItem(this.getItemCount() - 4, new ScrollableItem("", image2, 1, ""));
                String messageText;
                if (this.joinPending) {
                    messageText = this.joinMessage;
                }
                else {
                    messageText = this.profile.getAttachmentName();
                }
                this.setItem(this.getItemCount() - 3, new TextItem("", messageText));
            }
        }
        return true;
    }
    
    /**
     * Both flags are reset first, so a confirmation or Save from an earlier command cannot carry
     * over into this one.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        this.confirmingSave = false;
        this.matchPending = false;
        if (command == this.backCommand) {
            // Read-only back keeps the note typed into the note field, then returns to the
            // previous screen.
            if (this.readOnly) {
                this.existingProfile.setNote(this.noteField.getText());
                this.controller.screens.showPrevious();
            }
            else if (this.hasUnsavedChanges()) {
                this.confirmingSave = true;
                this.controller.screens.pushScreen(this);
                this.nextScreen = this.controller.screens.getScreen((byte)23);
                final Alert alert = (Alert)this.nextScreen;
                alert.setTitle("Save");
                alert.setMessage("Do you want to save your changes?");
                alert.setType((byte)1);
                alert.setPositiveLabel("Yes");
                alert.setNegativeLabel("No");
                alert.setCancelable(true);
                alert.setNextScreen((byte)(-1));
                alert.showDialog();
                MainCanvas2.show(this.controller.getDisplay(), this.nextScreen);
            }
            else if (this.controller.getConnection().getUserProfiles().size() <= 0) {
                final CategoryScreen categoryScreen = (CategoryScreen)this.controller.screens.getScreen((byte)9);
                final Displayable progressScreen = this.controller.screens.getScreen((byte)26);
                ((WaitScreen)progressScreen).addLabelCommand("List of categories...");
                MainCanvas2.show(this.controller.getDisplay(), progressScreen);
                ((WaitScreen)progressScreen).start(categoryScreen, 1, (byte)9);
            }
            else {
                this.nextScreen = this.controller.screens.getScreen((byte)16);
                ((ContentScreen)this.nextScreen).onFinished();
                MainCanvas2.show(this.controller.getDisplay(), this.nextScreen);
            }
        }
        // The flag changes on the profile object at once. The command is replaced so its label
        // matches the new state. Block below works the same way.
        if (command == this.friendToggleCommand) {
            this.profile.setFriend(!this.profile.isFriend());
            this.removeCommand(this.friendToggleCommand);
            if (this.profile.isFriend()) {
                this.friendToggleCommand = new Command("Remove from my friends' list", 4, 1);
            }
            else {
                this.friendToggleCommand = new Command("Add to my friends' list", 4, 1);
            }
            this.addCommand(this.friendToggleCommand);
        }
        if (command == this.blockToggleCommand) {
            this.profile.setBlocked(!this.profile.isBlocked());
            this.removeCommand(this.blockToggleCommand);
            if (this.profile.isBlocked()) {
                this.blockToggleCommand = new Command("Unblock", 4, 1);
            }
            else {
                this.blockToggleCommand = new Command("Block", 4, 1);
            }
            this.addCommand(this.blockToggleCommand);
        }
        // Chat opens only when MessageSyncService has a peer for this profile's uid and that
        // peer's key lists the fixed service identifier. Otherwise an alert says the owner cannot
        // be reached.
        if (command == this.freeChatCommand) {
            final RetryPolicy peer = MessageSyncService.getInstance().getItem(this.existingProfile.getUid());
            if (peer != null && peer.getKey().hasServiceUrl("d3643ad2fe2011db8be00018f3b3887c")) {
                final DeviceBase device = this.controller.findDevice(this.existingProfile.getUid());
                this.controller.screens.pushScreen(this);
                this.nextScreen = this.controller.screens.getScreen((byte)8);
                ((ChatForm)this.nextScreen).setConnection(device);
                ((ChatForm)this.nextScreen).setPeerProfile(this.existingProfile);
                ((ChatForm)this.nextScreen).setInviteId(null);
                ((ChatForm)this.nextScreen).startChat();
                MainCanvas2.show(this.controller.getDisplay(), this.nextScreen);
            }
            else {
                this.controller.screens.pushScreen(this);
                this.nextScreen = this.controller.screens.getScreen((byte)23);
                ((Alert)this.nextScreen).setTitle("Chat not available");
                ((Alert)this.nextScreen).setMessage(String.valueOf(this.existingProfile.getFirstValue()) + " Cannot be reached at this time.");
                ((Alert)this.nextScreen).show();
                MainCanvas2.show(this.controller.getDisplay(), this.nextScreen);
            }
        }
        // Asks for confirmation first; matches performs the delete once confirmingDelete is set
        // and the answer is yes.
        if (command == this.deleteCommand && this.existingProfile != null) {
            this.controller.screens.pushScreen(this);
            this.nextScreen = this.controller.screens.getScreen((byte)23);
            final Alert alert = (Alert)this.nextScreen;
            alert.setTitle("Delete");
            alert.setMessage("Are you sure you wish to delete this profile ?");
            alert.setType((byte)1);
            alert.setPositiveLabel("Yes");
            alert.setNegativeLabel("No");
            alert.setCancelable(true);
            alert.setNextScreen((byte)22);
            alert.showDialog();
            this.confirmingDelete = true;
            MainCanvas2.show(this.controller.getDisplay(), this.nextScreen);
        }
        // The removal is only recorded here. The rebuild hides the attachment and this command,
        // and saveProfile clears the attachment itself.
        if (command == this.deleteAttachmentCommand) {
            this.attachmentRemoved = true;
            if (this.existingProfile == null) {
                this.avatarUrl = "";
            }
            this.onFinished();
        }
        if (command == this.reportAbuseCommand) {
            // reports the account that made this profile
            this.controller.screens.pushScreen(this);
            // A successful report shows nothing more; a transmission failure shows an alert.
            try {
                new AbuseReport(this.existingProfile.getOwnerId()).execute();
            }
            catch (IOException e) {
                this.nextScreen = this.controller.screens.getScreen((byte)23);
                ((Alert)this.nextScreen).setTitle("Abuse report failure");
                ((Alert)this.nextScreen).setMessage("Transmission has failed.\nCheck that your telephone is correctly set to access the data network (Wap/Internet).");
                ((Alert)this.nextScreen).show();
                MainCanvas2.show(this.controller.getDisplay(), this.nextScreen);
            }
        }
        // The avatar picker gets the profile as owner and preselects the pending pick first, then
        // the saved avatar, else nothing.
        if (command == this.avatarCommand) {
            this.controller.screens.pushScreen(this);
            this.nextScreen = this.controller.screens.getScreen((byte)15);
            if (this.existingProfile != null) {
                this.profile = this.existingProfile;
            }
            ((AvatarForm)this.nextScreen).setOwner(this.profile);
            if (this.pendingAvatarPath != null) {
                ((AvatarForm)this.nextScreen).setSelectedAvatar(this.pendingAvatarPath);
            }
            else if (this.profile.getAvatarPath() != null) {
                ((AvatarForm)this.nextScreen).setSelectedAvatar(this.profile.getAvatarPath());
            }
            else {
                ((AvatarForm)this.nextScreen).setSelectedAvatar((String)null);
            }
            ((AvatarForm)this.nextScreen).loadAvatars();
            MainCanvas2.show(this.controller.getDisplay(), this.nextScreen);
        }
        // Only offered in read-only mode, where noteField exists; the note is copied before the
        // history screen opens.
        if (command == this.historyCommand) {
            if (this.existingProfile != null) {
                this.profile = this.existingProfile;
            }
            this.existingProfile.setNote(this.noteField.getText());
            this.controller.screens.pushScreen(this);
            this.nextScreen = this.controller.screens.getScreen((byte)14);
            ((HistoryScreen)this.nextScreen).setProfile(this.existingProfile);
            ((HistoryScreen)this.nextScreen).loadHistory();
            MainCanvas2.show(this.controller.getDisplay(), this.nextScreen);
        }
        // matchPending is set only here, so a save started with this command may end on the
        // read-only match. The wait screen runs action 1, which refresh handles by saving.
        if (command == this.saveCommand) {
            final Displayable progressScreen = this.controller.screens.getScreen((byte)26);
            ((WaitScreen)progressScreen).addLabelCommand("Saving profile...");
            MainCanvas2.show(this.controller.getDisplay(), progressScreen);
            this.matchPending = true;
            ((WaitScreen)progressScreen).start(this, 1, (byte)16);
        }
        // The profile itself becomes the selection listener of the file screen, with validation
        // turned off.
        if (command == this.joinCommand) {
            this.controller.screens.pushScreen(this);
            this.nextScreen = this.controller.screens.getScreen((byte)7);
            if (this.existingProfile != null) {
                this.profile = this.existingProfile;
            }
            ((BackupFileSelectScreen)this.nextScreen).setSelectionListener(this.profile);
            ((BackupFileSelectScreen)this.nextScreen).setValidateEnabled(false);
            ((BackupFileSelectScreen)this.nextScreen).onFinished();
            MainCanvas2.show(this.controller.getDisplay(), this.nextScreen);
        }
    }
    
    /**
     * Same steps as the Join command in commandAction, run when the Join button item fires its
     * default command.
     */
    public void onCommand(final Command command, final FormItem item) {
        if (command == this.joinCommand) {
            this.controller.screens.pushScreen(this);
            this.nextScreen = this.controller.screens.getScreen((byte)7);
            if (this.existingProfile != null) {
                this.profile = this.existingProfile;
            }
            ((BackupFileSelectScreen)this.nextScreen).setSelectionListener(this.profile);
            ((BackupFileSelectScreen)this.nextScreen).setValidateEnabled(false);
            ((BackupFileSelectScreen)this.nextScreen).onFinished();
            MainCanvas2.show(this.controller.getDisplay(), this.nextScreen);
        }
    }
    
    /**
     * Returns the alert from the last aborted save, or null after a successful save or before any
     * save.
     */
    public Displayable getDisplayable() {
        return this.warningScreen;
    }
    
    // after Save, the wait screen's thread asks for the next screen once the profile is saved:
    // a profile met that the saved one matches opens
    public Displayable getScreen(final byte id) {
        // Uses matchPending only once. A successful save with results turns this form read-only on
        // the first result, with category 0, and rebuilds it; every other request goes to the
        // screen registry.
        if (id == 16 && this.matchPending) {
            this.matchPending = false;
            if (this.saved && this.results.size() != 0) {
                this.setReadOnly(true);
                this.setExistingProfile((Callback)this.results.elementAt(0));
                this.setCategoryId(0);
                this.onFinished();
                return this;
            }
        }
        return this.controller.screens.getScreen(id);
    }
    
    /**
     * Action 1 saves; an aborted save throws before the navigation below. With stored profiles,
     * screen 16 is rebuilt; otherwise the category list is started with id 11. Action 2 rebuilds
     * this form, and other action codes do nothing.
     */
    public void refresh(final int action) {
        if (action == 1) {
            this.saveProfile();
            if (this.controller.connection.getUserProfiles().size() != 0) {
                ((SelectionCallback)this.controller.screens.getScreen((byte)16)).onFinished();
            }
            else {
                final CategoryScreen categoryScreen = (CategoryScreen)this.controller.screens.getScreen((byte)9);
                final Displayable progressScreen = this.controller.screens.getScreen((byte)26);
                ((WaitScreen)progressScreen).addLabelCommand("List of categories...");
                MainCanvas2.show(this.controller.getDisplay(), progressScreen);
                ((WaitScreen)progressScreen).start(categoryScreen, 1, (byte)11);
            }
        }
        else if (action == 2) {
            this.onFinished();
        }
    }
    
    // Throws any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at run time, so a checked exception passes through unchecked;
        // the return type lets callers write throw sneakyThrow(...).
        throw (T)thrown;
    }
    
    static {
        // Placeholder value stored in profile rows that carry no chosen option.
        ProfileForm.defaultChoice = "0";
    }
}
