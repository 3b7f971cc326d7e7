/*
 * Shows a browsable list of filesystem roots and directories. In it the user either checks files
 * for backup or, when a selection listener is set, picks one file to hand back to the profile
 * form; the Validate command instead picks a directory as the download folder. Checked files are
 * kept in selectedFiles and counted in selectedCount, and that count decides whether Back or
 * Backup is offered. Back or Backup with files checked sets confirmPending and shows a Yes/No
 * alert; matches then handles the answer, queueing each checked path in the backup TransferManager
 * and resuming it. onFinished resets the view to the roots.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The class that handles the file selection screen for backup
 */
public class BackupFileSelectScreen extends BaseMenu implements SelectionCallback, CommandListener {
    /**
     * Back and Backup are swapped by selectedCount each time the commands are rebuilt, so only one
     * of them is offered at a time. Choose is the list's select command, and Validate is added
     * only when validateEnabled is set.
     */
    private Command backCommand,
                    chooseCommand,
                    validateCommand,
                    backupCommand;

    private AppContext2 application;
    /**
     * Built by appending list labels: entering root "E:/" and then "Photos/" gives "E:/Photos/".
     * An empty string means the root level is listed.
     */
    private String currentPath = "";
    /**
     * Read only by onFinished, so a change made through setValidateEnabled shows up at the next
     * reset.
     */
    private boolean validateEnabled = false;
    /**
     * When non-null, choosing a file returns that file instead of toggling its check mark.
     */
    private Callback selectionListener;

    /** Helper Vector holding all the paths traversed so far.*/
    private Vector pathStack;
    /** Check mark shown next to selected files */
    private Image checkedImage;
    /** Stores the selected files */
    private Hashtable selectedFiles;
    
    /**
     * Set just before the confirmation alert is shown. matches queues files only while it is set,
     * and clears it first.
     */
    private boolean confirmPending = false;
    private String selectedName = "";
    private String currentEntry = "";

    private TransferManager backupManager;
    
    /**
     * Incremented on each check and decremented on each uncheck. matches resets it to 0.
     */
    private int selectedCount = 0;

    private Displayable errorScreen;

   /**
    * Builds the four commands once; onFinished and commandAction only add and remove them. If the
    * check image fails to load, checkedImage stays null.
    */
   public BackupFileSelectScreen() {
		super("Select Files", Choice.IMPLICIT, StyleRegistry.browseScreenStyle);
        try {
            checkedImage = Image.createImage("/blackCheck.png");
        }
        catch (IOException e) { checkedImage = null; }
        
        selectedFiles = new Hashtable();
        backupManager = UploadManager.getBackupManager();

        application = AppContext2.getInstance();
        pathStack = new Vector();

        backCommand = new Command("Back", Command.OK, 0);
        backupCommand = new Command("Backup", Command.OK, 0);
        chooseCommand = new Command("Choose", Command.OK, 7);
        validateCommand = new Command("Validate", Command.OK, 7);
    }

    /**
     * Rebuilds the list at root level and drops the path history, but keeps selectedFiles and
     * selectedCount, so Backup is still offered when files remain checked. If listing the roots
     * throws SecurityException, an error alert is shown and the commands are left as they were.
     */
    public void onFinished() {
        /* clear the list and show the file system roots */
        deleteAll();

        pathStack = new Vector();

        currentPath = "";

        Enumeration roots = null;
        // check that we have access to the filesystem
        try {
            roots = FileStore.listRoots();
        }
        catch (SecurityException ioe) {
            showPermissionError();
            return ;
        }
        while (roots.hasMoreElements()) {
            appendItemWithStyle((String)roots.nextElement(), null, StyleRegistry.profilesMetFormListStyle);
        }
        // All four commands are removed before the right ones are re-added, so the command set
        // reflects only the current state.
        if (chooseCommand != null) {
            removeCommand(chooseCommand);
        }
        if (validateCommand != null) {
            removeCommand(validateCommand);
        }
        if (backCommand != null) {
            removeCommand(backCommand);
        }
        if (backupCommand != null) {
            removeCommand(backupCommand);
        }
        if (validateEnabled) {
            addCommand(validateCommand);
        }
        if(selectedCount > 0){
            removeCommand(backCommand);
            addCommand(backupCommand);
        } else {
            removeCommand(backupCommand);
            addCommand(backCommand);
        }
        setSelectCommand(chooseCommand);
        setCommandListener(this);
    }

    /**
     * Triggered when one of the <code>Command</code>s are being performed
     * @param c The command performed.
     * @param d The current screen
     */
    public void commandAction(Command c, Displayable d) {
        // Validate accepts only a directory entry (a label ending in "/"). It stores currentPath
        // plus that label as the download folder and goes back; files and "<- Up" are ignored.
        if (c == validateCommand) {
            selectedName = getLabel(getSelectedIndex());
            if (!selectedName.equals("<- Up")) {
                if (selectedName.endsWith("/")) {
                    application.setDownloadFolder(currentPath+selectedName);
                    application.screens.showPrevious();
                }
            }
        }

        if (c == chooseCommand) {
            selectedName = getLabel(getSelectedIndex());
            // Directories and "<- Up" navigate; any other label is treated as a file.
            if (selectedName.endsWith("/") || selectedName.equals("<- Up")) {
                browse(selectedName);
            } else {
                if (selectionListener != null) {
                    String label = getLabel(getSelectedIndex());
                    selectedName = currentPath + label;
                    // When the picked path and name equal the listener's current attachment, the
                    // profile form screen (id 11) is left unchanged; otherwise it receives the
                    // full path and the label. Either way the previous screen is shown.
                    if (selectedName.equals(selectionListener.getAttachmentPath())
                            && label.equals(selectionListener.getAttachmentName())) {
                        //do NOT save selectedname
                    } else {
                        ((ProfileForm) application.screens.getScreen((byte) 11)).setJoinText(selectedName, label);
                    }
                    application.screens.showPrevious();
                } else {
                    String label = getLabel(getSelectedIndex());
                    int start = getSelectedIndex();
                    Image image = getImage(start);
                    // we have not selected it yet so we add it
                    if (image == null){
                        replaceItem(start, label, checkedImage);
                        // The key is the full path plus the row index, and the value is the full
                        // path: "E:/a.txt" at row 3 gives key "E:/a.txt3". browse looks up values,
                        // so a file shows as checked again by its path alone after its directory
                        // is re-entered.
                        selectedFiles.put(currentPath+selectedName+Integer.toString(start), currentPath+selectedName);
                        selectedCount ++;
                    } else {
                    // we have already selected it and we unselect it
                        replaceItemWithStyle(start, label, null, StyleRegistry.profilesMetFormListIconRightStyle);
                        // Keeps the cursor on the row that was just rewritten.
                        setSelected(start, true);
                        selectedFiles.remove(currentPath+selectedName+Integer.toString(start));
                        selectedCount --;
                    }
                }
            }
            // check if we have entered or exited a backup mode
            if(selectedCount >0){
                removeCommand(backCommand);
                addCommand(backupCommand);
            } else {
                removeCommand(backupCommand);
                addCommand(backCommand);
            }
        }

        // Back and Backup share this path. With files checked, this screen is pushed and the
        // shared alert screen (id 23) is set up as a Yes/No confirmation; with none checked, the
        // previous screen is shown at once.
        if (c == backCommand || c == backupCommand) {
            if(selectedCount >0){
                confirmPending = true;
                application.screens.pushScreen(this);
                /* Display the confirmation screen */
                Displayable alert = application.screens.getScreen((byte) 23);
                ((Alert) alert).setTitle("Confirmation");
                ((Alert) alert).setMessage("Do you want to backup the selected file(s) ? ");
                ((Alert) alert).setType((byte) 1);
                ((Alert) alert).setPositiveLabel("Yes");
                ((Alert) alert).setNegativeLabel("No");
                ((Alert) alert).showDialog();
                MainCanvas2.show(application.getDisplay(), alert);
            } else {
                application.screens.showPrevious();
            }
        }
    }

    protected Displayable getScreen() {
        return this;
    }


    /**
     * Browse the file system to show the given directory
     * @param dir the directory to append to the current path,
     * or "<- Up" to go back to the parent directory
     */
    private void browse(String dir) {

        application.dismiss(this);

        // Going down pushes the current path and then appends dir. Going up restores the last
        // pushed path and pops it, so from "E:/Photos/" up returns "E:/", and from "E:/" up
        // returns "", the roots.
        if (!dir.equals("<- Up")) {
            pathStack.addElement(currentPath);
            currentPath += dir;
        } else {
            currentPath = (String)pathStack.lastElement();
            if (pathStack.size() > 0) {
                pathStack.removeElementAt(pathStack.size() - 1);
            }
        }
        // Below the roots, "<- Up" is the first row, followed by the directory listing. A row gets
        // the check image when its full path is among the values of selectedFiles.
        if (!currentPath.equals("")) {
            appendItem("<- Up", (Image) null);
            try {
                // if it is needed to go within a directory
                Enumeration e = FileStore.listFiles(currentPath);
                while (e.hasMoreElements()) {
                    currentEntry = (String) e.nextElement();
                    // if the file we test is already selected, add a check
                    if (selectedFiles.contains(currentPath+currentEntry)){
                            appendItemWithStyle(currentEntry, checkedImage, StyleRegistry.profilesMetFormListIconRightStyle);
                    }else{
                        appendItemWithStyle(currentEntry, null, StyleRegistry.profilesMetFormListIconRightStyle);
                    }

                }
            } catch (IOException ioe) {
                // On a listing failure the error alert is shown and this screen is not
                // redisplayed.
                showPermissionError();
                return;
            }
            MainCanvas2.show(application.getDisplay(), this);
        } else {
            // if it is needed to go at the level of devices
            Enumeration e = null;
            try {
                e = FileStore.listRoots();
            } catch (SecurityException ioe) {
                showPermissionError();
                return;
            }
            while (e.hasMoreElements()) {
                appendItemWithStyle((String) e.nextElement(), null, StyleRegistry.profilesMetFormListIconRightStyle);
            }
        }
    }


    protected void setValidateEnabled(boolean enabled) {
        validateEnabled = enabled;
    }

    /**
     * Reuses the shared alert screen (id 23) as a non-cancelable error and shows it.
     */
    private void showPermissionError() {
        errorScreen = application.screens.getScreen((byte) 23);
        ((Alert) errorScreen).setCancelable(false);
        ((Alert) errorScreen).setTitle("Error");
        ((Alert) errorScreen).setMessage("Permission denied. Please check that you have granted acess to the filesystem to Stashbox .");
        ((Alert) errorScreen).show();
        MainCanvas2.show(AppContext2.getInstance().getDisplay(), errorScreen);
    }

    /**
     * A null alert counts as Yes. Files are queued in Hashtable order. The first addTransfer
     * status of 2 or 3 stops the loop, shows a message chosen by the manager's last result and
     * returns at once, skipping save, resume, clearing and the screen change. Otherwise, and also
     * after No or when nothing is pending, selectedCount drops to 0 and the previous screen is
     * shown.
     */
    public boolean matches(Alert e) {
        /* Alert event has been consumed: execute the selected action */
        if (confirmPending) {
            confirmPending = false;
            int status;
            if (e == null || e.isConfirmed()) {

                backupManager = UploadManager.getBackupManager();

                Enumeration e1 = selectedFiles.elements();
                while(e1.hasMoreElements()){
                    String path = (String)e1.nextElement();
                    status = backupManager.addTransfer(path);
                    // Any other status moves on to the next file.
                    if(status != 2 && status != 3){
                        continue;
                    }

                    int lastResult = backupManager.getLastResult();

                    StringBuffer msg = new StringBuffer();

                    /* Display the results */
                    if (lastResult == 0) {
                        msg.append("No error.");
                    } else if (lastResult == -1) {
                        msg.append("Permission denied. Please check that you have granted acess to the filesystem to Stashbox .");
                    } else if (lastResult == -2) {
                        int serverCode = backupManager.getLastServerCode();
                        msg.append("Failed to send data. Please make sure that you have access to your operator's data network.\nPlease resume transfers.\nMore info at www.stashbox.example.");
                        // For this result the server code is appended in parentheses, e.g. " ( 500
                        // ) ".
                        msg.append(" ( ").append(serverCode).append( " ) ");
                    } else if (lastResult == -3) {
                        msg.append("Transmission has failed.\nCheck that your telephone is correctly set to access the data network (Wap/Internet).\nFurther information on www.stashbox.example.");
                    }

                    Displayable errorScreen = application.screens.getScreen((byte) 23);
                    ((Alert) errorScreen).setCancelable(false);
                    ((Alert) errorScreen).setTitle("Backup failed");
                    ((Alert) errorScreen).setMessage(msg.toString());
                    ((Alert) errorScreen).show();
                    MainCanvas2.show(AppContext2.getInstance().getDisplay(), errorScreen);

                    return false;
                }
                // Queued transfers are saved and started only after every file has been accepted.
                backupManager.saveIfChanged();

                backupManager.resume();

                selectedFiles.clear();
            }

        }
        selectedCount = 0;
        application.screens.showPrevious();
        
        return false;
    }

    /**
     * Passing non-null switches Choose to single-file pick mode; passing null restores toggling.
     */
    public void setSelectionListener(Callback listener) {
        selectionListener = listener;
    }
}
