/*
 * Lists the user's profiles from the app connection as a checkable list, with one icon per
 * profile; a checked row marks that profile as locked (private). Row i of the list always stands
 * for element i of the profiles vector, so every rebuild reloads both together. syncSelection
 * writes checkbox changes back to the profiles before most commands leave the screen, and it
 * requests a resend only if something changed. Commands hand off to other screens through
 * app.screens, pushing this screen first so it can be returned to. Deletion takes two steps, and
 * the confirm dialog's answer comes back through matches.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ContentScreen 
	extends ItemForm 
	implements SelectionCallback, ProfileListener, CommandListener
{

	
	private AppContext2 app;
	private Command backCommand;
	
	private Command openCommand;
	private Command addCommand;
	private Command deleteCommand;
	private Command meetCommand;
	private ChoiceGroup list;
	private Displayable nextScreen;
	
	private Vector profiles;
	/**
	 * Row index of the profile awaiting delete confirmation; the Delete command sets it and
	 * matches reads it once the dialog is answered.
	 */
	private int pendingIndex;
	private final String subtitle;
	
	/**
	 * Reloads the profiles, rebuilds the intro text and rows, and returns the profile count.
	 * Commands are removed and re-added so they keep a fixed order and so that Open and Delete,
	 * which act on the focused row, exist only when there is at least one profile; with zero
	 * profiles only Back, Add and Pleexers met remain. A row starts checked when its profile is
	 * already locked.
	 */
	private int refreshProfiles()
	{
		int size;
		this.list.deleteAll();
		this.profiles = app.getConnection().getUserProfiles();
		size = profiles.size();
		
		if (backCommand != null)
			removeCommand(backCommand);
		if (openCommand != null)
			removeCommand(openCommand);
		if (addCommand != null)
			removeCommand(addCommand);
		if (deleteCommand != null)
			removeCommand(deleteCommand);
		if (meetCommand != null)
			removeCommand(meetCommand);
		
		
		addCommand(backCommand);
		
		if (size > 0)
			addCommand(openCommand);
			
		addCommand(addCommand);
		if (size > 0)
			addCommand(deleteCommand);
		
	
		addCommand(meetCommand);
				
		appendText("Check off to make the profile private:", StyleRegistry.myProfilesFormListStyle);
		
		
		appendLabel("");
		for(int i = 0; i < size; i++)
		{
			
			Callback prof = (Callback)profiles.elementAt(i);
			
			String name = prof.getFirstValue();
		
			
			
			this.list.append(name, 
					app.loadIcon(prof.getSchemaId(),0),StyleRegistry.myProfilesFormListStyle);	
			if (prof.isLocked())
			{
				this.list.setSelected(i, true);
			}
			
		}
		
		return size;
		
	}
	/**
	 * Compares each row's check state with its profile's locked flag and flips the flag where they
	 * differ; for example, checking the row of an unlocked profile locks it and sets updated. It
	 * must run before the list is cleared, since it reads the rows.
	 */
	private void syncSelection()
	{
		int i, size;
		Callback prof;
		boolean checked;
		boolean updated = false;
		size = list.size();
		for (i = 0; i < size; i++)
		{
			prof = (Callback)profiles.elementAt(i);
			checked = prof.isLocked();
			if (list.isSelected(i) && ! checked)
			{
				prof.setLocked(true);
				updated = true;
			}
			else if (! list.isSelected(i) && checked)
			{
				prof.setLocked(false);
				updated = true;
			}	
		}
		if (updated)
			AlertDispatcher.getInstance().resendProfiles();	
	}
	
	/**
	 * Receives the delete dialog's answer. On confirmation the check states are saved first,
	 * because deleteAll discards them, and then the profile at pendingIndex is removed; an
	 * IOException from the removal is swallowed and the connection is flushed anyway. Whatever the
	 * answer, if profiles remain the screen is rebuilt and true is returned; if none remain the
	 * category list opens via the wait screen and false is returned.
	 */
	public boolean matches(Alert alert)
	{
		
		Callback prof;
		if (alert != null && alert.isConfirmed())
		{
			syncSelection();
			list.deleteAll();
			prof = (Callback)profiles.elementAt(pendingIndex);
			try
			{
				app.connection.removeProfile(prof);
			}
			
			catch(IOException nfe)
			{
			}	
				
			app.flushConnection();
		
		}
		
		
		
	
		if (app.connection.getUserProfiles().size() != 0)
		{
			onFinished();	
			return true;
		}
		else
		{
			CategoryScreen ctm = (CategoryScreen) app.screens.getScreen((byte) 9);
			Displayable categoryScreen = app.screens.getScreen((byte) 26);
			((WaitScreen)categoryScreen).addLabelCommand("List of categories...");
			MainCanvas2.show(app.getDisplay(),categoryScreen); 
			((WaitScreen)categoryScreen).start(ctm, 1, (byte) 11);
	
		}
				
		return false;
	}
	/**
	 * Opens the connection and registers as its listener so onProfilesChanged can rebuild the
	 * list; no rows are filled until onFinished runs.
	 */
	public ContentScreen()
	{
		super("My Profiles", StyleRegistry.myProfilesFormListStyle);
		this.subtitle = "";
		this.app = AppContext2.getInstance();
		this.app.openConnection();
		this.app.getConnection().addListener(this);
		this.backCommand = AppContext2.createReturnCommand();
		this.addCommand = new Command("Add", Command.BACK, 0);
		this.openCommand = new Command("Open", Command.BACK, 0);
		this.deleteCommand = new Command("Delete", Command.BACK, 0);
		this.meetCommand = new Command("Pleexers met", Command.BACK, 0);
		this.list = new ChoiceGroup(null, 2);
	}
	/**
	 * Full rebuild, run when the screen is prepared or after a delete dialog closes. Unlike
	 * onProfilesChanged it also installs this object as the command listener, so commands have no
	 * effect until it has run once.
	 */
	public void onFinished()
	{
	
		clearItems();
		AppContext2.collectGarbage();
		refreshProfiles();
		addItem(this.list);
		setCommandListener(this);
	}
	public void onProfilesChanged()
	{
		clearItems();
		refreshProfiles();
		addItem(this.list);
	}
	protected Displayable getDisplayable()
	{
		return this;
	}
	/**
	 * Each branch is tested in turn, and only the one matching the command acts.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
	
	// User "open"s an existing profile
		if (command == openCommand)
		{
			int i;
			syncSelection();
			// Open is offered only when the list is non-empty, so the focused index refers to a
			// loaded profile.
			i = list.focusIndex;
			
			Callback prof = (Callback)profiles.elementAt(i);
			app.screens.pushScreen(this);
			ProfileForm profile = (ProfileForm) app.screens.getScreen((byte) 11);
			profile.setExistingProfile(prof);
			profile.setCategoryId(0);
			profile.setReadOnly(false);
			
			Displayable categoryScreen = app.screens.getScreen((byte) 26);
			((WaitScreen)categoryScreen).addLabelCommand("Opening profile...");
			MainCanvas2.show(app.getDisplay(),categoryScreen); 
			((WaitScreen)categoryScreen).start(profile, 2, (byte) 11);
			
		}
		if (command == addCommand)
		{
		
			int count = ProfileStore.getInstance().getUserProfiles().size();
			syncSelection();
			// Profiles are capped at six: with six stored profiles, Add shows an alert instead of
			// starting the category list.
			if (count >= 6)
			{
				// Display an information message : can't add profile
				nextScreen = app.screens.getScreen((byte) 23);
				((Alert)nextScreen).setTitle("Too many profiles");
				((Alert)nextScreen).setMessage("You have too many profiles. To create a new profile, delete an existing one.");
				((Alert)nextScreen).setType((byte) 0);
				((Alert)nextScreen).show();
				app.screens.pushScreen(this);
				MainCanvas2.show(app.getDisplay(),nextScreen);
				
			}
			else
			{
				app.flushConnection();
				app.screens.pushScreen(this);
				CategoryScreen ctm = (CategoryScreen) app.screens.getScreen((byte) 9);
				Displayable categoryScreen = app.screens.getScreen((byte) 26);
				((WaitScreen)categoryScreen).addLabelCommand("List of categories...");
				MainCanvas2.show(app.getDisplay(),categoryScreen); 
				((WaitScreen)categoryScreen).start(ctm, 1, (byte) 11);
			  
				
			}
		}
		if (command == backCommand)
		{ 
			syncSelection();
			app.flushConnection();
			nextScreen = app.screens.getScreen((byte) 28);
			MainCanvas2.show(app.getDisplay(),nextScreen);
		}
		if (command == meetCommand)
		{
		
			syncSelection();
			app.flushConnection();
			app.screens.pushScreen(this);
			nextScreen = app.screens.getScreen((byte) 22);
			((ProfileEditor)nextScreen).load();

			MainCanvas2.show(app.getDisplay(),nextScreen);
		}
		if (command == deleteCommand)
		{
			app.screens.pushScreen(this);
			// Only the index is kept here; the removal waits for the user's answer in matches.
			pendingIndex = list.focusIndex;
			nextScreen = app.screens.getScreen((byte) 23);
			((Alert)nextScreen).setTitle("Delete");
			((Alert)nextScreen).setMessage("Are you sure you wish to delete this profile ?");
			((Alert)nextScreen).setType((byte) 1);
			((Alert)nextScreen).setPositiveLabel("Yes");
			((Alert)nextScreen).setNegativeLabel("No");
			((Alert)nextScreen).showDialog();
			MainCanvas2.show(app.getDisplay(),nextScreen);
			
		}
	}
}
