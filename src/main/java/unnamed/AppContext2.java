/*
 * Holds application-wide state in a lazily created singleton: the display, media object, screen
 * stack, profile store connection, download folder and server address. Most of these live in
 * static fields, so every caller shares them. initialize links the media object to the controller
 * and alert dispatcher only when the Bluetooth API can be loaded, and records the outcome in the
 * ready flag, so setMedia must come first. The remaining methods are helpers: sorting that keeps a
 * parallel vector in step, key mapping, icon loading with a fallback image, time formatting,
 * unique ids, and lookups in the device cache and the transient profiles.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * This class is used to store necessary context; internal use only
 */
public class AppContext2 {

	protected static AppContext2 instance = null;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized AppContext2 getInstance() {
		if (instance == null)
			instance = new AppContext2();
		return instance;
	}

	private AppContext2() {
	}

	private static PleexMedia media;
	private static Display display;
	private static String downloadFolder = "";

	protected static int lastMenuIndex;
	protected static int profilesMenuIndex;

	protected static final Command okCommand = new Command("OK", Command.OK, 0);
	protected static final Command backCommand = new Command("Back",
			Command.OK, 0);

	protected ProfileStore connection;
	public DisplayStack screens;

	protected static String serverUrl = "http://data.service.example/mediadata/mediadata.php";

	/**
	 * Probes for the Bluetooth API by loading its class by name; any Throwable, including the
	 * error raised where the class is absent, yields false.
	 */
	public static boolean isBluetoothSupported() {
		boolean ret = false;

		try {
			Class.forName("javax.bluetooth.LocalDevice");
			ret = true;
		} catch (Throwable e) {
		}

		return ret;
	}

	private boolean ready = false;

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	/**
	 * Appends "mediabox" with no separator, so the property value must already end with a slash;
	 * if the property is unset, string concatenation gives "nullmediabox".
	 */
	public static String getPhotoDirectory() {
		String photosDir = java.lang.System
				.getProperty("fileconn.dir.photos");
		String appDir = photosDir + "mediabox";
		return appDir;
	}

	protected void setDisplay(Display display) {
		this.display = display;
	}

	public Display getDisplay() {
		return display;
	}

	public DisplayStack getScreenManager() {
		return screens;
	}

	/**
	 * @return the serverUrl
	 */
	public static String getServerUrl() {
		return serverUrl;
	}

	/**
	 * @param serverUrl
	 *            the serverUrl to set
	 */
	public static void setServerUrl(String serverUrl) {
		AppContext2.serverUrl = serverUrl;
	}

	protected void setMedia(PleexMedia media) {
		this.media = media;
	}

	protected PleexMedia getMedia() {
		return media;
	}

	/**
	 * Media must already be set, since it is dereferenced once Bluetooth is found. Ready ends up
	 * false either when Bluetooth is absent or when the controller or dispatcher setup throws
	 * UploadException.
	 */
	public synchronized void initialize() {
		try {
			if (isBluetoothSupported()) {

				Controller controller = Controller.getInstance();

				controller.setMedia(this.media);

				AlertDispatcher sessionHandler = AlertDispatcher.getInstance();
				sessionHandler.init();

				this.media.setCleanupNeeded(true);
				this.media.setSessionHandler(sessionHandler);
				this.media.setController(controller);

				setReady(true);
			} else {
				setReady(false);
			}
		} catch (UploadException e) {
			setReady(false);
		}
	}

	protected void exitApp() {
		media.exitApp(true);
	}

	public static void collectGarbage() {
		System.gc();
	}

	/**
	 * Concatenates the sequence, the current milliseconds and a random magnitude with no
	 * separators; for example, sequence 3, time 1000 and random 42 give "3100042".
	 */
	public String createUniqueId(int sequence) {

		StringBuffer s = new StringBuffer();
		s.append(sequence);
		s.append((new Date()).getTime());
		s.append(Math.abs((new Random()).nextInt()));

		return s.toString();
	}

	protected static String getVersion() {
		return "0.90 Beta12";
	}

	protected static String getManufacturer() {
		return "Nokia";
	}

	protected static String getModel() {
		return "N95";
	}

	protected static int getDefaultInt() {
		int ret = 0;
		String s = "0";
		try {
			ret = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
		}
		return ret;
	}

	/**
	 * Parses a constant, so it returns 7; the catch would leave 0 only if the text were not a
	 * number.
	 */
	public static int getDefaultLimit() {
		int ret = 0;
		String s = "7";
		try {
			ret = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
		}
		return ret;
	}

	protected static float getDefaultScale() {
		float ret = 0;
		String s = "0.90";
		try {
			ret = Float.parseFloat(s);
		} catch (NumberFormatException ex) {
		}
		return ret;
	}

	protected static String getFormatVersion() {
		return "1";
	}

	protected static Command createReturnCommand() {
		return new Command("Return", Command.OK, 0);
	}

	protected void dismiss(BaseMenu optList) {
		optList.deleteAll();
	}

	/**
	 * An empty vector is skipped because quickSort reads the middle element at once; sideStrings
	 * may be null, otherwise it needs at least as many entries as strings.
	 */
	protected void sortStrings(Vector strings, Vector sideStrings) {
		if (!strings.isEmpty()) {

			quickSort(strings, 0, strings.size() - 1, sideStrings);
		}
	}

	/**
	 * Sorts strings between start and end, swapping the entries of
	 * sideStrings in the same way when it is given.
	 */
	private void quickSort(Vector strings, int start, int end,
			Vector sideStrings) {
		int i = start;
		int j = end;
		// The pivot is the value of the middle element, rounded down, so for two elements it is
		// the first one.
		int k = (start + end) / 2;
		String pivotVal = (String) strings.elementAt(k);

		// lower marks the last index known to be no greater than the pivot and upper the first
		// index known to be no smaller; partitioning ends when they become adjacent.
		int upper = end + 1;
		int lower = start - 1;

		while (lower + 1 < upper) {
			String valI = (String) strings.elementAt(i);
			while (i < upper & valI.compareTo(pivotVal) < 0) {
				lower = i;
				i++;
				valI = (String) strings.elementAt(i);
			}

			String valJ = (String) strings.elementAt(j);
			while (lower <= j & valJ.compareTo(pivotVal) > 0) {
				upper = j;
				j--;
				valJ = (String) strings.elementAt(j);
			}
			// Both scans stopped on the same element; moving lower onto it lets the loop make
			// progress.
			if (i == j) {
				lower = i;
				continue;
			}

			// For example, ["b","a"] with pivot "b": both scans stop at once, the values are
			// swapped to ["a","b"], and lower 0 and upper 1 end the loop with nothing to recurse
			// on.
			if (i < j && valI.compareTo(valJ) >= 0) {
				strings.setElementAt(valJ, i);
				strings.setElementAt(valI, j);
				// The side vector gets the same swap, so entries paired by index stay aligned.
				if (sideStrings != null) {
					String sideValI = (String) sideStrings.elementAt(i);
					sideStrings.setElementAt((String) sideStrings.elementAt(j),
							i);
					sideStrings.setElementAt(sideValI, j);
				}
				upper = j;
				lower = i;
				i++;
				j--;
			}
		}
		// Recursion covers the left part up to lower and the right part from upper; parts of one
		// element are not revisited.
		if (start < lower)
			quickSort(strings, start, lower, sideStrings);

		if (upper < end)
			quickSort(strings, upper, end, sideStrings);
	}

	protected void initConnection() {
		connection = ProfileStore.getInstance();
	}

	protected void openConnection() {
		connection.open();
	}

	protected void flushConnection() {
		connection.save();
	}

	protected ProfileStore getConnection() {
		return connection;
	}

	/**
	 * Several inputs share an output (5 and 6 give 4, 2 and 7 give 2, 1 and 8 give 1); anything
	 * outside 0 to 8 gives -1.
	 */
	protected int mapKeyCode(int keyCode) {
		int mappedCode;
		switch (keyCode) {
		case 0:
			mappedCode = 0;
			break;
		case 1:
			mappedCode = 1;
			break;
		case 2:
			mappedCode = 2;
			break;
		case 3:
			mappedCode = 65536;
			break;
		case 4:
			mappedCode = 3;

			break;
		case 5:
			mappedCode = 4;
			break;
		case 6:
			mappedCode = 4;
			break;
		case 7:
			mappedCode = 2;
			break;
		case 8:
			mappedCode = 1;
			break;
		default:
			mappedCode = -1;
		}
		return mappedCode;
	}

	/******************************************************************************************
	 * DEVICE Cache
	 ******************************************************************************************/

	boolean hasDevice(String address) {
		// A device counts as cached when the sync service holds an entry for its address;
		// findDevice returns that entry's key, or null when there is none.
		return MessageSyncService.getInstance().getItem(address) != null;
	}

	DeviceBase findDevice(String address) {
		RetryPolicy pair = MessageSyncService.getInstance().getItem(
				address);
		return (pair != null) ? pair.getKey() : null;
	}

	/******************************************************************************************
	 * END DEVICE Cache
	 ******************************************************************************************/

	private void appendImageSuffix(StringBuffer s, int state) {
		// State 1 adds "p", 2 adds "b" and 3 adds "bp"; other states add nothing before ".png".
		switch (state) {

		case 1:
			s.append("p");
			break;
		case 2:
			s.append("b");
			break;
		case 3:
			s.append("bp");
			break;
		default:
		}

		s.append(".png");
	}

	/**
	 * For example, icon 42 with state 3 loads "/42bp.png". If that resource is missing, it loads
	 * the unknown icon with the same suffix, and returns null if that fails too.
	 */
	Image loadIcon(long iconId, int state) {

		Image ret;

		String icon = Long.toString(iconId);
		StringBuffer s = new StringBuffer();

		s.append('/');
		s.append(icon);

		appendImageSuffix(s, state);

		try {
			ret = Image.createImage(s.toString());
		} catch (IOException e) {
			// the image is not in the application resource: try with the default
			// unknown icon
			s.delete(0, s.length());
			s.append("/bitmap_unknown");
			appendImageSuffix(s, state);

			try {
				ret = Image.createImage(s.toString());
			} catch (IOException ex) {
				ret = null;
			}
		}

		return ret;
	}

	/**
	 * This method return the format for a given time. Sample: 13:07 11/01/2008
	 * 
	 * @param milliSeconds
	 *            milliseconds from 01-01-1970
	 * @return formatted date in a string
	 */
	public String formatTime(long milliSeconds) {
		// Uses the default time zone. Hour, minute and month are zero-padded but the day is not,
		// so 9:05 on 3 January 2008 gives "09:05 3/01/2008"; Calendar months start at 0, hence the
		// +1.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(milliSeconds));

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);

		StringBuffer buff = new StringBuffer();
		buff.append(((hour < 10) ? "0" : "") + hour).append(":").append(
				((min < 10) ? "0" : "") + min).append(" ").append(day).append(
				"/").append(((month < 10) ? "0" : "") + month).append("/")
				.append(year);

		return buff.toString();
	}

	/**
	 * This method return the format for a given date. Sample: 13:07 11/01/2008
	 * 
	 * @param date
	 *            the date to format
	 * @return formatted date in a string
	 */
	public String formatDate(Date date) {
		// Same layout as formatTime, but read from a Date instead of milliseconds.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);

		StringBuffer buff = new StringBuffer();
		buff.append(((hour < 10) ? "0" : "") + hour).append(":").append(
				((min < 10) ? "0" : "") + min).append(" ").append(day).append(
				"/").append(((month < 10) ? "0" : "") + month).append("/")
				.append(year);

		return buff.toString();
	}

	public void setDownloadFolder(String folder) {
		// The folder is static, so the value is shared by all callers.
		this.downloadFolder = folder;
	}

	public String getDownloadFolder() {
		return this.downloadFolder;
	}

	/**
	 * tells if a given string is a valid email
	 * 
	 * @param strEmail
	 *            an email string to be checked
	 * @return true is the given string is a valid email, otherwise false
	 */
	protected boolean isValidEmail(String strEmail) {
		int posAt = strEmail.indexOf("@");
		if (posAt > 0) {
			int posPoint = strEmail.indexOf(".", posAt);
			if (posPoint > 0) {
				// ok posPoint>posAt
				return true;
			}
		}

		return false;
	}

	/**
	 * Search all the callback with a given name.
	 * 
	 * @param name
	 *            name of the callback to be founded
	 * @return a vector of all callback with a given name
	 */
	protected Vector findByName(String name) {
		// Requires initConnection beforehand. Collects transient profiles whose first value
		// exactly equals name, and returns an empty vector when none match.
		Vector result = new Vector();

		ProfileStore profiles = getConnection();
		Vector transients = profiles.getTransientProfiles();
		for (int i = 0; i < transients.size(); i++) {
			Callback profile = (Callback) transients.elementAt(i);
			if (name.equals(profile.getFirstValue())) {
				result.addElement(profile);
			}
		}

		return result;
	}

}
