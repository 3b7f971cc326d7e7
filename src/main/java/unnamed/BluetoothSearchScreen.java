/*
 * Lists nearby devices that advertise one chat service id and opens a chat with the device the
 * user selects. startSearch must run before any sync callback, because it creates the choice group
 * and registers this screen with MessageSyncService, whose callbacks add and remove devices.
 * foundDevices and the choice group are kept index-aligned, so a list position picks its device.
 * The select command appears once the first device arrives and goes away when the list empties;
 * both commands unregister the listener before leaving.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class BluetoothSearchScreen extends ItemForm implements CacheListener, CommandListener
{
    private final Command cancelCommand = AppContext2.createReturnCommand(); // Cancel
    private AppContext2 app;
    private Vector foundDevices; // DeviceBase elements that offer the chat service.
    private ChoiceGroup deviceList;
    private final Command selectCommand = new Command("Select", Command.OK,0);
    private boolean searching;

    private Image onlineIcon;

    private Displayable chatScreen;

    public BluetoothSearchScreen()
    {
        super ("Bluetooth search", StyleRegistry.otherScreenLeftStyle);
        try {
			// If the icon cannot be loaded it stays null and devices are listed without an image.
			onlineIcon = Image.createImage("/buddy_online.png");
		} catch (Exception e) {
			onlineIcon = null;
		}

		app = AppContext2.getInstance();
		foundDevices = new Vector();

		addCommand(cancelCommand);
	}

    void startSearch(){
        clearItems();
        searching = true;
        removeCommand(selectCommand);
        deviceList=new ChoiceGroup(null, 1);
        foundDevices.removeAllElements();
        addItem(deviceList);
        appendLabel("Please wait while the search is taking place...");

        setCommandListener(this);

        MessageSyncService.getInstance ().addListener (this);
    }

    protected Displayable getDisplayable(){
        return this;
    }

    /***
	 * Returns the index of the device within the found devices or -1.
	 */
	public int indexOfDevice (String name)
	{
		// Matches by friendly name only, so two devices with the same name count as one and the
		// first match is returned.
		for (int i = 0;i < foundDevices.size();i++)
		{
			Object object = foundDevices.elementAt (i);
			String deviceName;
			if (object instanceof RetryPolicy) {
				deviceName = ((RetryPolicy) object).getKey().getFriendlyName();
			} else {
				deviceName = ((DeviceBase) object).getFriendlyName();
			}

			if (deviceName.equals (name))
				return i;
		}

		return -1;
	}

    public void commandAction(Command command, Displayable displayable) {
        if (command == selectCommand) {
            int selectedIndex = deviceList.getSelectedIndex();

            Object selected = foundDevices.elementAt (selectedIndex);
            DeviceBase device;
            if (selected instanceof RetryPolicy) {
                device = ((RetryPolicy) selected).getKey();
            } else {
                device = (DeviceBase) selected;
            }

            // The listener is removed before the chat opens, so later discovery updates no longer
            // reach this list.
            MessageSyncService.getInstance().removeListener(this);

            // This screen is pushed before screen 8 is shown; that screen is cast to ChatForm,
            // given the device, cleared of peer profile and invite id, and then startChat is
            // called.
            app.screens.pushScreen(this);
            chatScreen = app.screens.getScreen((byte) 8);
            ((ChatForm) chatScreen).setConnection(device);
            ((ChatForm) chatScreen).setPeerProfile (null);
            ((ChatForm) chatScreen).setInviteId(null);
            ((ChatForm) chatScreen).startChat();
            MainCanvas2.show(app.getDisplay(), chatScreen);
        }

        if(command == cancelCommand) {
            MessageSyncService.getInstance().removeListener(this);

            app.screens.showPrevious();
        }
    }

    public void onSyncAdded(Vector entries)
    {
        for (Enumeration en = entries.elements (); en.hasMoreElements ();)
        {
            RetryPolicy entry = (RetryPolicy) en.nextElement ();
            DeviceBase device = entry.getKey ();

            if (device.hasServiceUrl ("d3643ad2fe2011db8be00018f3b3887c"))
            {
                String name = device.getFriendlyName ();
                // A device whose name is already listed is skipped, which also keeps a device
                // reported again from appearing twice.
                if (indexOfDevice (name) == -1)
                {
                    deviceList.append(name, onlineIcon, StyleRegistry.formListStyle);
                    foundDevices.addElement (device);
                }
            }
        }

        // Only the first device found after a search begins switches the commands: cancel is
        // removed and added back, then select is added.
        if (searching && deviceList.size() > 0){
            searching = false;

            removeCommand(cancelCommand);
            addCommand(cancelCommand);

            addCommand (selectCommand);
        }
    }

    public void onSyncRemoved(Vector entries)
	{
		for (Enumeration en = entries.elements(); en.hasMoreElements();)
		{
			RetryPolicy entry = (RetryPolicy) en.nextElement();
			DeviceBase device = entry.getKey();

			if (device.hasServiceUrl ("d3643ad2fe2011db8be00018f3b3887c"))
			{
				int index = indexOfDevice(device.getFriendlyName());

				if (index != -1)
				{
					deviceList.delete(index);
					foundDevices.removeElement(device);
				}
			}
		}

		// When the last device is gone the screen returns to the searching state, so the next
		// device added brings select back.
		if (deviceList.size() == 0) {
            searching = true;

           removeCommand (selectCommand);

           removeCommand (cancelCommand);
           addCommand(cancelCommand);
        }
	}


    // CacheListener method
    /***
	 * Finds which devices offer the chat service and adds them to the device list.
	 */
	public void onSyncChanged (Hashtable updates)
	{
		// Each key is a RetryPolicy mapped to a Vector of service ids; keys whose Vector holds the
		// chat id are batched for onSyncAdded, which still rechecks the device's own services and
		// skips names already shown.
		Enumeration en = updates.keys ();
		Vector entries = null;

		while (en.hasMoreElements ())
		{
			RetryPolicy entry = (RetryPolicy) en.nextElement ();
			Vector serviceUrls = (Vector) updates.get (entry);

			if (serviceUrls.contains ("d3643ad2fe2011db8be00018f3b3887c"))
			{
				if (entries == null)
					entries = new Vector ();

				entries.addElement (entry);
			}
		}

		if (entries != null)
		{
			onSyncAdded (entries);
		}
	}
}
