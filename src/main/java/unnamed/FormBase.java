package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of the app. It is never current itself: MainCanvas2 is, and hands its paint and key calls on
 * to the screen it shows. So the screen keeps and paints its own title, its items (scrolled, with a
 * scroll bar when they do not fit) and its commands on the soft keys: the right soft key takes the first
 * BACK, CANCEL, EXIT or STOP command, the left one the other commands, as a menu when there are several.
 */
public abstract class FormBase extends Canvas implements CanvasListener {

	/** key codes of the soft keys */
	public static final int KEY_LEFT_SOFT = -6;
	public static final int KEY_RIGHT_SOFT = -7;
	public static final int KEY_CLEAR = -8;

	/** the CSS key of the screen in the style sheet */
	String key;
	/** the root container of the items */
	protected Container content;
	/** the items of the root container */
	protected ObjectList items;
	protected PropertyBag style;
	/** the soft key bar, replaced when another bar is created for this screen */
	MenuBase menuBar;
	private final ScrollBar scrollBar;
	private final TextItem titleItem;
	private String title;

	private final Vector commands = new Vector();
	/** the commands of the left soft key, in priority order */
	final Vector leftCommands = new Vector();
	Command rightCommand;
	boolean menuOpen;
	private int menuIndex;
	/** the key pressed on this screen and not yet released: a release only counts after its press */
	private int pressedKey;
	private CommandListener commandListener;
	ResultHandler selectionCallback;

	private int screenWidth;
	private int screenHeight;
	private int contentTop;
	private int contentHeight;

	public FormBase(String title, PropertyBag style, boolean createDefaultContainer) {
		key = getTypeName();
		this.style = (style != null) ? style : StyleRegistry.getStyleForForm(this);
		// The bar registers itself as menuBar. layoutScreen and paint rely on it, so it must exist
		// before the first layout.
		new MenuBase(this, StyleRegistry.menuBarStyle);
		scrollBar = new ScrollBar(StyleRegistry.scrollBarStyle);
		scrollBar.form = this;
		titleItem = new TextItem(null, null, StyleRegistry.titleStyle);
		titleItem.form = this;
		setTitle(title);
		if (createDefaultContainer) {
			content = new Container(true, this.style);
			content.form = this;
			content.focused = true;
			items = content.items;
		}
	}

	// ---------------------------------------------------------------- title and commands

	public void setTitle(String title) {
		this.title = title;
		titleItem.setText(title);
		repaintScreen();
	}

	public String getTitle() {
		return title;
	}

	public void addCommand(Command command) {
		// A command already on the screen is not added twice.
		if (!commands.contains(command)) {
			commands.addElement(command);
			arrangeCommands();
		}
	}

	public void removeCommand(Command command) {
		if (commands.removeElement(command)) {
			arrangeCommands();
		}
	}

	public void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	/**
	 * Passes the command to the screen's CommandListener.
	 */
	public void fireCommand(Command command) {
		if (commandListener != null) {
			commandListener.commandAction(command, this);
		}
	}

	/**
	 * Sets the handler told when an item changes its state (a choice is selected).
	 */
	public void setSelectionCallback(ResultHandler callback) {
		selectionCallback = callback;
	}

	private static boolean isBackType(Command command) {
		int type = command.getCommandType();
		return type == Command.BACK || type == Command.CANCEL || type == Command.EXIT || type == Command.STOP;
	}

	/**
	 * Puts the commands on the soft keys.
	 */
	private void arrangeCommands() {
		rightCommand = null;
		leftCommands.removeAllElements();
		for (int i = 0; i < commands.size(); i++) {
			Command command = (Command) commands.elementAt(i);
			// The right soft key takes the back-type command with the lowest priority number. Ties
			// keep the first one added, because the test is strict.
			if (isBackType(command) && (rightCommand == null || command.getPriority() < rightCommand.getPriority())) {
				rightCommand = command;
			}
		}
		for (int i = 0; i < commands.size(); i++) {
			Command command = (Command) commands.elementAt(i);
			if (command == rightCommand) {
				continue;
			}
			// This is an insertion sort. A command goes after every command with an equal or lower
			// priority number, so equal priorities keep their add order. Example: added A(2),
			// B(1), C(2) gives B, A, C.
			int at = leftCommands.size();
			while (at > 0 && ((Command) leftCommands.elementAt(at - 1)).getPriority() > command.getPriority()) {
				at--;
			}
			leftCommands.insertElementAt(command, at);
		}
		// Removing commands while the menu is open could leave menuIndex past the end. Closing the
		// menu here also means it is never open with an empty list.
		if (menuOpen && menuIndex >= leftCommands.size()) {
			menuOpen = false;
		}
		repaintScreen();
	}

	/**
	 * Gives the focus to the list (its first entry) once it has entries, coming from the given direction.
	 */
	public void attachGroup(int direction, ChoiceGroup group) {
		group.focused = true;
		group.focusPending = true;
		// Coming from UP focuses the last entry, from any other direction the first.
		group.pendingIndex = (direction == Canvas.UP) ? group.size() - 1 : 0;
		group.invalidate();
	}

	/**
	 * Takes the focus from the entries of the list when it has none left.
	 */
	public void detachGroup(ChoiceGroup group) {
		group.setFocus(-1, null, 0);
		group.offsetY = 0;
	}

	// ---------------------------------------------------------------- refresh

	/**
	 * Repaints the screen if it is the one shown.
	 */
	public void refreshItem(FormItem item) {
		repaintScreen();
	}

	private void repaintScreen() {
		if (MainCanvas2.instance != null && MainCanvas2.instance.currentDisplayable == this) {
			MainCanvas2.refresh(this);
		}
	}

	protected Displayable getDisplayable() {
		return this;
	}

	protected abstract String getTypeName();

	// ---------------------------------------------------------------- CanvasListener

	public void showNotify() {
		StyleRegistry.currentForm = this;
	}

	/**
	 * Closing the menu and forgetting the pressed key means a release arriving after the screen
	 * changes is ignored.
	 */
	public void hideNotify() {
		menuOpen = false;
		pressedKey = 0;
		if (content != null) {
			content.onHide();
		}
	}

	public void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		if (content != null) {
			content.layoutValid = false;
		}
	}

	private int screenWidth() {
		// The size comes from sizeChanged, then from MainCanvas2, and only then from this canvas,
		// which is never current itself.
		if (screenWidth > 0) {
			return screenWidth;
		}
		int w = MainCanvas2.getScreenWidth();
		return (w > 0) ? w : getWidth();
	}

	private int screenHeight() {
		if (screenHeight > 0) {
			return screenHeight;
		}
		int h = MainCanvas2.getScreenHeight();
		return (h > 0) ? h : getHeight();
	}

	/**
	 * The height left to the root container's children between its top and bottom box.
	 */
	private int viewportHeight() {
		// This uses contentHeight from the last layoutScreen, and content must not be null.
		return contentHeight - content.getContentY() - content.marginBottom - content.borderWidth - content.paddingBottom;
	}

	/**
	 * Lays the title, the soft key bar and the items out for the screen size.
	 */
	private void layoutScreen() {
		int w = screenWidth();
		int h = screenHeight();
		int titleHeight = (title != null) ? titleItem.measureHeight(w, w) : 0;
		int barHeight = menuBar.measureHeight(w, w);
		contentTop = titleHeight;
		contentHeight = h - titleHeight - barHeight;
		if (content == null) {
			return;
		}
		content.form = this;
		content.focused = true;
		// The first layout uses the full width. Only when the items do not fit is the scroll bar's
		// width taken off and the layout redone, so a screen that fits has no bar column.
		content.setSize(w, w);
		if (content.innerHeight > viewportHeight()) {
			scrollBar.computeScroll(w, viewportHeight(), content.innerHeight, content.offsetY, 0, 0, 0, 0);
			int barWidth = scrollBar.width;
			content.setSize(w - barWidth, w - barWidth);
		}
		// minOffset is the offset that shows the bottom of the items. Example: viewport 200,
		// innerHeight 500 gives minOffset -300, so offsetY is kept within -300 to 0. When the
		// items fit, minOffset is positive and the offset is 0.
		int minOffset = viewportHeight() - content.innerHeight;
		if (content.offsetY < minOffset) {
			content.offsetY = minOffset;
		}
		if (content.offsetY > 0 || minOffset > 0) {
			content.offsetY = 0;
		}
		// The bar is computed again with the clamped offset and the final inner height.
		scrollBar.computeScroll(w, viewportHeight(), content.innerHeight, content.offsetY, 0, 0, 0, 0);
	}

	/**
	 * Scrolls the root container so that the focused item (its inner area, if it names one) is in view.
	 */
	private void scrollToFocus() {
		if (content == null || content.focusedItem == null) {
			return;
		}
		FormItem item = content.focusedItem;
		int y = item.posY;
		int h = item.height;
		// An item taller than the viewport is not aligned as a whole; only its focused part is
		// brought into view below.
		if (h <= viewportHeight()) {
			// the whole focused item in view when it fits, then the focused part of it
			scrollIntoView(y, h);
		}
		while (item instanceof Container && ((Container) item).focusedItem != null) {
			Container container = (Container) item;
			if (container.height < container.innerHeight) {
				// the container does not show all of its children (a closed popup)
				break;
			}
			FormItem child = container.focusedItem;
			// y accumulates the position relative to the root container's content area, through
			// each nested container's content offset and scroll.
			y += container.getContentY() + container.offsetY + child.posY;
			h = child.height;
			item = child;
		}
		if (item.viewX != FormItem.NO_VIEW) {
			y += item.getContentY() + item.viewY;
			h = item.viewHeight;
		}
		scrollIntoView(y, h);
	}

	/**
	 * Scrolls the root container as little as needed to show its children's area from y, h high.
	 */
	private void scrollIntoView(int y, int h) {
		int viewport = viewportHeight();
		// The bottom is fitted first and the top second. An area taller than the viewport
		// therefore ends up top-aligned. Example: viewport 100, y 50, h 150 gives -100, then -50.
		if (y + h + content.offsetY > viewport) {
			content.offsetY = viewport - (y + h);
		}
		if (y + content.offsetY < 0) {
			content.offsetY = -y;
		}
	}

	public void paint(Graphics g) {
		layoutScreen();
		int w = screenWidth();
		int h = screenHeight();
		// Paint order: background, then the clipped items and scroll bar, then title and bar, then
		// the menu last, so it covers them.
		g.setClip(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		if (style.background != null) {
			style.background.paint(0, contentTop, w, contentHeight, g);
		}
		if (content != null) {
			g.clipRect(0, contentTop, w, contentHeight);
			int x = content.marginLeft + content.borderWidth + content.paddingLeft;
			int right = content.width - content.marginRight - content.borderWidth - content.paddingRight;
			// The items are clipped to the band between title and bar. Any scroll beyond minOffset
			// is fixed by the layoutScreen above.
			content.paintContent(x, contentTop + content.getContentY(), x, right, g);
			g.setClip(0, 0, w, h);
			if (content.innerHeight > viewportHeight()) {
				int barX = w - scrollBar.width;
				scrollBar.paint(barX, contentTop + content.getContentY(), barX, w, g);
			}
		}
		if (title != null) {
			titleItem.paint(0, 0, 0, w, g);
		}
		menuBar.paint(0, h - menuBar.height, 0, w, g);
		if (menuOpen) {
			paintMenu(h - menuBar.height, g);
		}
	}

	/**
	 * Paints the menu of the left soft key commands above the bar.
	 */
	private void paintMenu(int bottom, Graphics g) {
		PropertyBag itemStyle = StyleRegistry.menuItemStyle;
		PropertyBag focusedStyle = StyleRegistry.menuItemFocusedStyle;
		Font font = (itemStyle.font != null) ? itemStyle.font : Font.getDefaultFont();
		int lineHeight = font.getHeight() + itemStyle.paddingTop + itemStyle.paddingBottom;
		int boxWidth = 0;
		for (int i = 0; i < leftCommands.size(); i++) {
			int w = font.stringWidth(((Command) leftCommands.elementAt(i)).getLabel());
			if (w > boxWidth) {
				boxWidth = w;
			}
		}
		// The 4 extra pixels are a 2 px inset on each side, matching the boxX + 2 and boxY + 2
		// used for the text.
		boxWidth += itemStyle.paddingLeft + itemStyle.paddingRight + 4;
		int boxHeight = leftCommands.size() * lineHeight + 4;
		int boxX = 2;
		int boxY = bottom - boxHeight;
		PropertyBag menuStyle = StyleRegistry.menuStyle;
		if (menuStyle.background != null) {
			menuStyle.background.paint(boxX, boxY, boxWidth, boxHeight, g);
		} else {
			g.setColor(0xFFFFFF);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
		}
		g.setFont(font);
		for (int i = 0; i < leftCommands.size(); i++) {
			PropertyBag lineStyle = (i == menuIndex) ? focusedStyle : itemStyle;
			g.setColor(lineStyle.getFontColor());
			g.drawString(((Command) leftCommands.elementAt(i)).getLabel(), boxX + 2 + itemStyle.paddingLeft,
					boxY + 2 + i * lineHeight + itemStyle.paddingTop, Graphics.LEFT | Graphics.TOP);
		}
	}

	private int gameActionOf(int keyCode) {
		// getGameAction throws IllegalArgumentException for a key code that is not valid; 0 then
		// means no game action.
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/**
	 * True if the key is the FIRE key (not the number key 5).
	 */
	public boolean isFireKey(int keyCode, int gameAction) {
		// Phones often map number key 5 to FIRE as well. Excluding it keeps typing a 5 from
		// firing.
		return gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5;
	}

	public void keyPressed(int keyCode) {
		// The press is recorded whatever handles it, so keyReleased only acts on a key pressed on
		// this screen.
		pressedKey = keyCode;
		int gameAction = gameActionOf(keyCode);
		if (menuOpen) {
			handleMenuKey(keyCode, gameAction);
		} else if (keyCode == KEY_LEFT_SOFT) {
			if (leftCommands.size() == 1) {
				fireCommand((Command) leftCommands.elementAt(0));
			} else if (leftCommands.size() > 1) {
				menuOpen = true;
				menuIndex = 0;
			}
		} else if (keyCode == KEY_RIGHT_SOFT) {
			if (rightCommand != null) {
				fireCommand(rightCommand);
			}
		} else if (content != null) {
			// The item positions must be current before the key is handled. The key may change
			// sizes, so the layout is redone before scrolling to the focus.
			layoutScreen();
			if (content.handleKey(keyCode, gameAction)) {
				layoutScreen();
				scrollToFocus();
			} else if (gameAction == Canvas.DOWN || gameAction == Canvas.UP) {
				// A key no item uses scrolls by a third of the viewport, e.g. 80 px for 240. The
				// next layoutScreen clamps the offset.
				int step = viewportHeight() / 3;
				content.offsetY += (gameAction == Canvas.DOWN) ? -step : step;
			}
		}
		repaintScreen();
	}

	private void handleMenuKey(int keyCode, int gameAction) {
		// count is at least 1 here, because arrangeCommands closes the menu when it empties, so
		// the modulo never divides by zero.
		int count = leftCommands.size();
		if (gameAction == Canvas.DOWN) {
			// Moving past either end wraps around.
			menuIndex = (menuIndex + 1) % count;
		} else if (gameAction == Canvas.UP) {
			menuIndex = (menuIndex + count - 1) % count;
		} else if (keyCode == KEY_LEFT_SOFT || isFireKey(keyCode, gameAction)) {
			menuOpen = false;
			fireCommand((Command) leftCommands.elementAt(menuIndex));
		} else if (keyCode == KEY_RIGHT_SOFT || keyCode == KEY_CLEAR) {
			menuOpen = false;
		}
	}

	public void keyRepeated(int keyCode) {
		if (menuOpen || content == null) {
			return;
		}
		int gameAction = gameActionOf(keyCode);
		if (content.keyRepeated(keyCode, gameAction)) {
			repaintScreen();
		} else if (gameAction == Canvas.DOWN || gameAction == Canvas.UP) {
			// A repeated UP or DOWN that no item takes acts like a new press, so it keeps moving
			// the focus or scrolling.
			keyPressed(keyCode);
		}
	}

	public void keyReleased(int keyCode) {
		if (keyCode != pressedKey) {
			// pressed on the screen before this one
			return;
		}
		pressedKey = 0;
		if (menuOpen || content == null) {
			return;
		}
		if (content.keyReleased(keyCode, gameActionOf(keyCode))) {
			layoutScreen();
			scrollToFocus();
			repaintScreen();
		}
	}
}
