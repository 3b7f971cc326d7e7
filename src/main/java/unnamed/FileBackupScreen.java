/*
 * Builds the Files screen, which lists the backup transfers the TransferManager reports as
 * visible, one colored row per transfer, and sets the Options commands from the manager's mode and
 * the selected transfer's state. The constructor registers the screen as the manager's listener
 * and pushes it on the screen stack. Transfer and mode events then redraw single rows, delete rows
 * or rebuild the whole form through onFinished. The backups vector is refetched on each event and
 * rebuild, and every command handler indexes it with the list's selected index, so rows must stay
 * in the same order as that vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public class FileBackupScreen extends ItemForm implements SelectionCallback, CommandHandler, ResultHandler, ActionListener, CommandListener {

	private AppContext2 app;
	private Displayable displayable;

	private Command homeCommand, filesCommand, suspendCommand, cancelCommand, resumeCommand, suspendAllCommand, resumeAllCommand, helpCommand;

	private ChoiceGroup list;

	private final String emptyText = "";

	private Vector backups;
	private TransferManager backupManager;

	/**
	 * State of the transfer whose commands are shown, taken from FileTransfer.getState.
	 */
	private byte status;
	private TextItem dialog;
	private FileTransfer selectedBackup;
	private String fileName;
	private int percent;
	private long size;
	private PropertyBag currentStyle;
	private int selectedIndex = 0;

	/**
	 * Last mode reported by the TransferManager; every later updateCommands call uses it.
	 */
	private byte mode = 0;

	/**
	 * The selected* styles wrap their plain style as the single entry of their last array. The
	 * static plain styles are initialised when the class loads, so they already exist when these
	 * instance fields are built.
	 */
	private PropertyBag selectedGreenStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0x267F00, new ColorValue(0x267F00,false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, new short[] { 1 }, new Object[] { greenStyle });
	public static final PropertyBag greenStyle = new PropertyBag(0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0x1810, 0x267F00, new ColorValue(0x267F00,false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new CornerSpec(0xFF8040, 8, 8), null, null, null);

	private PropertyBag selectedBlackStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, new ColorValue(0,false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, new short[] { 1 }, new Object[] { blackStyle });
	public static final PropertyBag blackStyle = new PropertyBag(0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0x1810, 0, new ColorValue(0,false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new CornerSpec(0xFF8040, 8, 8), null, null, null);

	private PropertyBag selectedBlueStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0xFF6A00, new ColorValue(0x1C3AFF,false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, new short[] { 1 }, new Object[] { blueStyle });
	public static final PropertyBag blueStyle = new PropertyBag(0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0x1810, 0xFF6A00, new ColorValue(0x1C3AFF,false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new CornerSpec(0xFF8040, 8, 8), null, null, null);

	private PropertyBag selectedRedStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0xff0000, new ColorValue(0xff0000,false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, new short[] { 1 }, new Object[] { redStyle });
	public static final PropertyBag redStyle = new PropertyBag(0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0x1810, 0xff0000, new ColorValue(0xff0000,false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new CornerSpec(0xFF8040, 8, 8), null, null, null);

	public FileBackupScreen() {
		super("Files", StyleRegistry.myProfilesFormListStyle);
		app = AppContext2.getInstance();

		list = new ChoiceGroup(null, 0x03, new String[0], null, null, true);

		homeCommand = AppContext2.createReturnCommand();

		backupManager = UploadManager.getBackupManager();

		setSelectionCallback(this);

		filesCommand = new Command("Files", Command.BACK, 0);
		suspendCommand = new Command("Suspend", Command.BACK, 0);
		cancelCommand = new Command("Cancel", Command.BACK, 0);
		resumeCommand = new Command("Resume", Command.BACK, 0);
		suspendAllCommand = new Command("Suspend all", Command.BACK, 0);
		resumeAllCommand = new Command("Resume all", Command.BACK, 0);
		helpCommand = new Command("Help", Command.BACK, 0);

		// Registration happens before the mode is read, so a state change after this point still
		// reaches onStateChanged.
		UploadManager.getBackupManager().addListener(this);
		mode = backupManager.getState();
		updateCommands(-1, mode);
		app.screens.pushScreen(this);
	}

	/**
	 * Formats one transfer as a row and either replaces the row at index (editMode) or appends it,
	 * so callers that append must go in vector order. Blue is used for every row while the
	 * manager's state is 1. Otherwise the color follows the transfer's state: 0 black, 1 blue, 2
	 * green, 5 red, anything else black. The row at the list's selected index gets the plain
	 * style, and every other row gets the selected* variant.
	 */
	private void showBackup(FileTransfer backup, int index, boolean editMode) {

		status = backup.getState();
		fileName = backup.getName();
		percent = backup.getProgress();
		size = backup.getTotalSize();

		int selectedIndex = list.getSelectedIndex();

		if (backupManager.getState() == 1) {
			if (selectedIndex == index) {
				currentStyle = blueStyle;
			} else {
				currentStyle = selectedBlueStyle;
			}
		} else {
			switch (status) {
			case 0: // queued: black
				if (selectedIndex == index) {
					currentStyle = blackStyle;
				} else {
					currentStyle = selectedBlackStyle;
				}
				break;

			case 1: // suspended: blue
				if (selectedIndex == index) {
					currentStyle = blueStyle;
				} else {
					currentStyle = selectedBlueStyle;
				}
				break;

			case 2: // being backed up: green
				if (selectedIndex == index) {
					currentStyle = greenStyle;
				} else {
					currentStyle = selectedGreenStyle;
				}
				break;
			case 5: // failed: red
				if (selectedIndex == index) {
					currentStyle = redStyle;
				} else {
					currentStyle = selectedRedStyle;
				}
				break;

			default:
				if (selectedIndex == index) {
					currentStyle = blackStyle;
				} else {
					currentStyle = selectedBlackStyle;
				}
				break;
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append(fileName);

		// Size text examples: 0 bytes gives just the name; 500 gives "name (p% / 500 O)"; 1536
		// gives "(p% / 1 KB)"; 2500000 gives "(p% / 2 MB)", since 2500000 / 1048576 truncates to
		// 2.
		if (size > 0) {
			sb.append(" (");
			sb.append(percent);
			sb.append("% / ");
		}

		if (size >= 1024 && size < 1024 * 1024) {
			sb.append((int) size / 1024);
			sb.append(" KB)");
		} else if (size >= 1024 * 1024) {
			sb.append((int) size / (1024 * 1024));
			sb.append(" MB)");
		} else if (size > 0 && size < 1024) {
			sb.append(Long.toString(size));
			sb.append(" ");
			sb.append("O");
			sb.append(")");
		}

		if (editMode) {
			// An exception from setItem is swallowed, so a failed redraw leaves the old text and
			// the event handling continues.
			try {
				list.setItem(index, sb.toString(), null, currentStyle);
			} catch (Throwable t) {
			}
		} else {
			list.append(sb.toString(), null, currentStyle);
		}
	}

	/**
	 * Callback for one transfer's event. The row index is the transfer's position in the freshly
	 * fetched visible list, and transfers no longer in that list are ignored. Events 3 and 4
	 * delete the row, and selection moves to the previous row, or stays on row 0 when the first
	 * row was deleted. Other events redraw the row in place, and every event except 10 also
	 * recomputes the commands, with the event code passed in as the state.
	 */
	public void onTransferChanged(FileTransfer backup, byte event) {
		backups = backupManager.getVisibleTransfers();
		int count = backups.size();

		if (count == 0) {
			onFinished();
		}

		int idx = backups.indexOf(backup);

		if (idx == -1) {
			return;
		}

		switch (event) {
		case 3:
		case 4:
			list.delete(idx);
			if (count != 1) {
				if (idx > 0) {
					list.setSelected(idx - 1, true);
				} else {
					list.setSelected(0, true);
				}
			}
			break;
		case 10: // progress of a chunk: the commands stay as they are (rebuilding them closes the Options menu)
			showBackup(backup, idx, true);
			break;
		default:
			showBackup(backup, idx, true);
			updateCommands(event, mode);
		}
	}

	/**
	 * When the manager goes to mode 0 with nothing visible, the form is rebuilt so it shows the
	 * empty message.
	 */
	public void onStateChanged(byte mode) {

		this.mode = mode;

		backups = backupManager.getVisibleTransfers();

		final int numTransfers = backupManager.countVisible();

		updateCommands(-1, mode);

		if (mode == 0x00 && numTransfers == 0) {
			onFinished();
		}
	}

	/**
	 * Every command is removed and then all except filesCommand are added, so each pass starts
	 * from the same full set whatever was shown before. Commands are then pruned first by mode and
	 * then by state, where -1 means no particular transfer. Example: mode 2 and state 1 keep
	 * Resume and drop Resume all, and then state 1 drops Suspend, leaving Home, Resume, Cancel,
	 * Suspend all and Help. Example: mode 0 and state -1 leave Home, Resume, Cancel and Help.
	 */
	private void updateCommands(int state, byte mode) {

		if (homeCommand != null) {
			removeCommand(homeCommand);
		}

		if (filesCommand != null) {
			removeCommand(filesCommand);
		}

		if (suspendCommand != null) {
			removeCommand(suspendCommand);
		}

		if (cancelCommand != null) {
			removeCommand(cancelCommand);
		}

		if (resumeCommand != null) {
			removeCommand(resumeCommand);
		}

		if (resumeAllCommand != null) {
			removeCommand(resumeAllCommand);
		}

		if (suspendAllCommand != null) {
			removeCommand(suspendAllCommand);
		}

		if (helpCommand != null) {
			removeCommand(helpCommand);
		}

		addCommand(homeCommand);
		addCommand(suspendCommand);
		addCommand(resumeCommand);
		addCommand(cancelCommand);
		addCommand(suspendAllCommand);
		addCommand(resumeAllCommand);
		addCommand(helpCommand);

		if (mode == 0) {
			removeCommand(suspendAllCommand);
			// In mode 0, Resume all stays only when the state is 0; a state of -1 also casts to a
			// nonzero byte and removes it.
			if ((byte) state != 0) {
				removeCommand(resumeAllCommand);
			}
			removeCommand(suspendCommand);
		} else if (mode == 1) {
			removeCommand(suspendAllCommand);
			removeCommand(suspendCommand);
		} else if (mode == 2) {
			if ((byte) state != 1) {
				removeCommand(resumeCommand);
			}
			removeCommand(resumeAllCommand);
		} else if (mode == 3) {
			removeCommand(suspendAllCommand);
			removeCommand(suspendCommand);
		}

		if (state != -1) {

			if ((byte) state == 0) {
				removeCommand(resumeCommand);
			} else if ((byte) state == 1) {
				removeCommand(suspendCommand);
			} else if ((byte) state == 2) {
				removeCommand(resumeCommand);
			} else if ((byte) state == 3 || (byte) state == 4) {
				// nothing to remove
			} else if ((byte) state == 10) {
				removeCommand(resumeCommand);
			} else if ((byte) state == 5) {
				removeCommand(suspendCommand);
			}
		}
	}

	/**
	 * Adds a button item whose default command is the given command and whose listener is this
	 * screen, so activating it goes through onCommand to handleCommand.
	 */
	private void showConfirm(Command command, String text) {
		dialog = new TextItem("", text, 2);
		dialog.setDefaultCommand(command);
		dialog.setListener(this);
		addItemWithStyle(dialog, StyleRegistry.addressBookBackupButtonStyle);
	}

	public void commandAction(Command c, Displayable d) {
		handleCommand(c);
	}

	public void onCommand(Command c, FormItem f) {
		handleCommand(c);
	}

	/**
	 * Clears the choice group, adds the intro text, a blank label and the Files button, and then
	 * appends one row per visible transfer. The result is always 0.
	 */
	private int fillList() {
		list.deleteAll();
		appendText("Backup your mobile phone's files (pictures, video, documents, etc) and access them on cloudkeep.example.", StyleRegistry.myProfilesFormListStyle);
		appendLabel(emptyText);
		showConfirm(filesCommand, "Files");


		backups = backupManager.getVisibleTransfers();

		int count = backups.size();
		for (int i = 0; i < count; i++) {
			showBackup((FileTransfer) backups.elementAt(i), i, false);
		}

		return 0;
	}

	/**
	 * Rebuilds the whole form. The list item is added only when it has rows, and the commands are
	 * then set from the first transfer's state. With no rows, the per-transfer and all-transfer
	 * commands are removed, so only the commands outside that set stay.
	 */
	public void onFinished() {
		clearItems();
		fillList();

		if (list.size() > 0) {
			addItem(list);
			list.setSelected(0, true); // the commands below are those of the first row: it is the one they act on
			backups = backupManager.getVisibleTransfers();

			backups.size();
			status = ((FileTransfer) backups.elementAt(0)).getState();
			updateCommands(status, mode);
		} else {
			removeCommand(suspendCommand);
			removeCommand(resumeCommand);
			removeCommand(cancelCommand);
			removeCommand(suspendAllCommand);
			removeCommand(resumeAllCommand);
			appendText("No active backup.", StyleRegistry.myProfilesFormListStyle);
			appendLabel(emptyText);
		}

		setCommandListener(this);
	}

	/**
	 * Any Alert passed in causes a full rebuild, and the result is always true.
	 */
	public boolean matches(Alert l) {
		onFinished();
		return true;
	}

	/**
	 * Selection callback: when the list's selection changes, commands follow the newly selected
	 * transfer's state, read from backups at the same index.
	 */
	public void handle(FormItem item) {
		if (item == list) {
			selectedIndex = list.getSelectedIndex();

			status = ((FileTransfer) backups.elementAt(selectedIndex)).getState();
			updateCommands(status, mode);
		}
	}

	protected Displayable getDisplayable() {
		return this;
	}

	/**
	 * Each command is compared with its own Command object, so at most one branch runs. Suspend,
	 * cancel and resume act on the transfer at the list's selected index and then rebuild the
	 * form. Home unregisters the listener before switching to screen 0. Files and Help push this
	 * screen before switching to screens 7 and 13.
	 */
	public void handleCommand(Command cmd) {
		if (cmd == homeCommand) {
			UploadManager.getBackupManager().removeListener(this);
			displayable = app.screens.getScreen((byte) 0);
			MainCanvas2.show(app.getDisplay(), displayable);
		}

		if (cmd == filesCommand) {
			app.screens.pushScreen(this);
			displayable = app.screens.getScreen((byte) 7);
			((BackupFileSelectScreen) displayable).setSelectionListener(null);
			((BackupFileSelectScreen) displayable).onFinished();
			MainCanvas2.show(app.getDisplay(), displayable);
		}

		if (cmd == suspendCommand) {
			selectedBackup = (FileTransfer) backups.elementAt(list.getSelectedIndex());
			selectedBackup.suspend();
			onFinished();
		}

		if (cmd == cancelCommand) {
			selectedBackup = (FileTransfer) backups.elementAt(list.getSelectedIndex());
			selectedBackup.cancel();
			onFinished();
		}

		if (cmd == helpCommand) {
			app.screens.pushScreen(this);
			displayable = app.screens.getScreen((byte) 13);
			((HelpScreen) displayable).setText("The feature \"File backup\" allows you to backup your mobile phone's pictures, videos and documents on cloudkeep.example.\n" + "To select a file choose Options->Files\n" + "Then select the file(s) you want to backup and press Backup.\n" + "You can suspend, resume or cancel a backup by selecting the appropriate item in the Options menu.\n" + "A file being backed-up is displayed in GREEN,\n" + "A queued file is displayed in BLACK,\n" + "A suspended file is displayed in BLUE,\n" + "A file for which backup has failed is displayed in RED.\nIf you quit Cloudkeep, scheduled and active backups will be resumed next time you launch Cloudkeep.");
			((HelpScreen) displayable).showHelp();
			MainCanvas2.show(app.getDisplay(), displayable);
		}

		if (cmd == resumeCommand) {
			selectedBackup = (FileTransfer) backups.elementAt(list.getSelectedIndex());
			selectedBackup.resume();
			// Resuming one transfer also resumes the manager as a whole.
			backupManager.resume();
			onFinished();
		}

		if (cmd == suspendAllCommand) {
			backupManager.pause();
			onFinished();
		}

		if (cmd == resumeAllCommand) {
			backupManager.resume();
			onFinished();
		}
	}
}
