/*
 * Keeps every menu bar manager in one shared static list and gives all of them the same bar,
 * chosen from twelve image styles by three pieces of shared state: a pressed flag driven by a
 * nested onStart/onStop counter, a focused flag driven by onValue, and a style variant set by
 * onStateChanged. Each change that alters that state calls refreshBar, which picks the bar,
 * applies it to every instance and repaints only those whose form is on screen. The first
 * constructed instance subscribes to the dispatcher and becomes what getInstance returns, and
 * register hands that same instance to the transfer manager, so it passes null if no manager has
 * been built yet.
 */
package unnamed;

import java.util.Vector;


public class MenuBarManager extends MenuBase implements AlertListener, CommandHandler, IntCallback
{

	/**
	 * pressed stays true while any onStart is still unmatched by an onStop; focused records
	 * whether the last onValue that changed it was positive.
	 */
	private static boolean pressed = false;
	private static boolean focused = false;
	/**
	 * Example: start, start, stop leaves the count at 1, so pressed stays true and only the second
	 * stop clears it.
	 */
	private static int pressCount = 0;
	/**
	 * Variant 1 selects the TRS images and 2 the TR images; every other value falls back to the
	 * plain set.
	 */
	private static byte styleVariant = 0;
	private static final Boolean lock = new Boolean(true);
	private static boolean notInitialized = true;
	private static final Vector instances = new Vector();
	/**
	 * The last bar refreshBar chose, so a manager created later starts with the same look as the
	 * existing ones.
	 */
	private static PropertyBag currentBar = null;
	private static MenuBarManager instance;
	public MenuBarManager(FormBase form, PropertyBag menuBar)
	{
		super(form, menuBar);
		synchronized (lock)
		{
			// Only the first manager subscribes and becomes the shared instance; every later one
			// is only added to the list.
			if (notInitialized)
			{
				AlertDispatcher dispatcher = AlertDispatcher.getInstance();
				dispatcher.addAlertListener(this);
				dispatcher.addObserver(this);
				instance = this;
				notInitialized = false;
			}
			instances.addElement(this);
			if (currentBar != null) setStyle(currentBar);
		}
	}

	public static MenuBarManager getInstance() {return instance;}
	
	public static void register()
	{
		TransferManager manager = TransferManager.getInstance();
		manager.addListener(instance);
	}
	
	public void onStart()
	{
		synchronized (this.getClass())
		{
			// Only the outermost start acts; nested starts just raise the count.
			if (++pressCount > 1) return;
			pressed = true;
			refreshBar();
		}
	}

	public void onStop()
	{
		synchronized (this.getClass())
		{
			// The flag clears only once the count drops back to zero or below.
			if (--pressCount > 0) return;
			pressed = false;
			refreshBar();
		}
	}

	public void onValue(int value)
	{
		boolean diff = false;
		synchronized (this.getClass())
		{
			// A negative value changes nothing; a positive value sets focused and exactly zero
			// clears it, and the bar is refreshed only when the flag flips.
			if (value > 0 && !focused)
			{
				focused = true;
				diff = true;
			}
			else if (value == 0 && focused)
			{
				focused = false;
				diff = true;
			}
	
			if (diff)
			{
				refreshBar();
			}
		}
	}

	public void onTransferChanged(FileTransfer value, byte messageCode)
	{}

	public void onStateChanged(byte value)
	{
		synchronized (lock)
		{
			// Repeating the current variant skips the refresh and repaint.
			if (value == styleVariant) return;
			styleVariant = value;
			refreshBar();
		}
	}
	public static void refreshBar()
	{
		synchronized (lock)
		{
			// Focus adds the PX image, pressing adds the BT image and the variant adds TR or TRS,
			// so each of the twelve bars maps to one combination.
			if (focused && pressed)
			{
				if (styleVariant == 1) currentBar = barBtPxTrs;
				else if (styleVariant == 2) currentBar = barBtPxTr;
				else currentBar = barBtPx;
			}
			else if (focused && !pressed)
			{
				if (styleVariant == 1) currentBar = barPxTrs;
				else if (styleVariant == 2) currentBar = barPxTr;
				else currentBar = barPx;
			}
			else if (!focused && pressed)
			{
				if (styleVariant == 1) currentBar = barBtTrs;
				else if (styleVariant == 2) currentBar = barBtTr;
				else currentBar = barBt;
			}
			else if (!focused && !pressed)
			{
				if (styleVariant == 1) currentBar = barTrs;
				else if (styleVariant == 2) currentBar = barTr;
				else currentBar = barTransparent;
			}
			else currentBar = barTransparent;
			
			// Managers whose form is not displayed get the new style but no repaint until they are
			// next drawn.
			for (int idx=0;idx<instances.size();idx++)
			{
				MenuBarManager instance = (MenuBarManager)instances.elementAt(idx);
				instance.setStyle(currentBar);
				if (MainCanvas2.isDisplayed(instance.getForm()))
				instance.repaint();
			}
		}
	}
	/**
	 * Every bar uses the same layout numbers, default font and colour, and differs only in the
	 * image resource it loads.
	 */
	private static final PropertyBag barBtPx = new PropertyBag(0, 0, 
    0, 0, 2, 2, 3, 2, 2, 2, 
    0, 0, null, javax.microedition.lcdui.Font.getDefaultFont(), 
    new AlignedImage(0xff8040, "/menuBar_BT_PX.png", 3, 0, 0), null, null, null);
	private static final PropertyBag barPx = new PropertyBag(0, 0, 
    0, 0, 2, 2, 3, 2, 2, 2, 
    0, 0, null, javax.microedition.lcdui.Font.getDefaultFont(), 
    new AlignedImage(0xff8040, "/menuBar_PX.png", 3, 0, 0), null, null, null);
	private static final PropertyBag barBt = new PropertyBag(0, 0, 
    0, 0, 2, 2, 3, 2, 2, 2, 
    0, 0, null, javax.microedition.lcdui.Font.getDefaultFont(), 
    new AlignedImage(0xff8040, "/menuBar_BT.png", 3, 0, 0), null, null, null);
	private static final PropertyBag barBtTr = new PropertyBag(0, 0, 
    0, 0, 2, 2, 3, 2, 2, 2, 
    0, 0, null, javax.microedition.lcdui.Font.getDefaultFont(), 
    new AlignedImage(0xff8040, "/menuBar_BT_TR.png", 3, 0, 0), null, null, null);
	private static final PropertyBag barPxTr = new PropertyBag(0, 0, 
    0, 0, 2, 2, 3, 2, 2, 2, 
    0, 0, null, javax.microedition.lcdui.Font.getDefaultFont(), 
    new AlignedImage(0xff8040, "/menuBar_PX_TR.png", 3, 0, 0), null, null, null);
	private static final PropertyBag barBtTrs = new PropertyBag(0, 0, 
    0, 0, 2, 2, 3, 2, 2, 2, 
    0, 0, null, javax.microedition.lcdui.Font.getDefaultFont(), 
    new AlignedImage(0xff8040, "/menuBar_BT_TRS.png", 3, 0, 0), null, null, null);
	private static final PropertyBag barPxTrs = new PropertyBag(0, 0, 
    0, 0, 2, 2, 3, 2, 2, 2, 
    0, 0, null, javax.microedition.lcdui.Font.getDefaultFont(), 
    new AlignedImage(0xff8040, "/menuBar_PX_TRS.png", 3, 0, 0), null, null, null);
	private static final PropertyBag barBtPxTr = new PropertyBag(0, 0, 
    0, 0, 2, 2, 3, 2, 2, 2, 
    0, 0, null, javax.microedition.lcdui.Font.getDefaultFont(), 
    new AlignedImage(0xff8040, "/menuBar_BT_PX_TR.png", 3, 0, 0), null, null, null);
	private static final PropertyBag barBtPxTrs = new PropertyBag(0, 0, 
    0, 0, 2, 2, 3, 2, 2, 2, 
    0, 0, null, javax.microedition.lcdui.Font.getDefaultFont(), 
    new AlignedImage(0xff8040, "/menuBar_BT_PX_TRS.png", 3, 0, 0), null, null, null);
	private static final PropertyBag barTransparent = new PropertyBag(0, 0, 
    0, 0, 2, 2, 3, 2, 2, 2, 
    0, 0, null, javax.microedition.lcdui.Font.getDefaultFont(), 
    new AlignedImage(0xff8040, "/transparent.png", 3, 0, 0), null, null, null);
	private static final PropertyBag barTr = new PropertyBag(0, 0, 
    0, 0, 2, 2, 3, 2, 2, 2, 
    0, 0, null, javax.microedition.lcdui.Font.getDefaultFont(), 
    new AlignedImage(0xff8040, "/menuBar_TR.png", 3, 0, 0), null, null, null);
	private static final PropertyBag barTrs = new PropertyBag(0, 0, 
    0, 0, 2, 2, 3, 2, 2, 2, 
    0, 0, null, javax.microedition.lcdui.Font.getDefaultFont(), 
    new AlignedImage(0xff8040, "/menuBar_TRS.png", 3, 0, 0), null, null, null);
}
