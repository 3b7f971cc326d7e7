package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The app's UI toolkit as the screens use it: forms and lists shown through MainCanvas2, painted, and
 * driven with the phone's keys.
 */
public class ToolkitTest {

	private static final int KEY_UP = -1;
	private static final int KEY_DOWN = -2;
	private static final int KEY_FIRE = -5;

	private static final String LONG_TEXT = "The address book is backed up on the server every night, "
			+ "and a phone that meets another one over Bluetooth can swap profiles with it.";

	/** the commands fired, with the screen they came from */
	private final Vector fired = new Vector();

	private final CommandListener recorder = new CommandListener() {
		public void commandAction(Command c, Displayable d) {
			// Each firing adds two entries, so fired.size() is twice the number of firings.
			fired.addElement(c);
			fired.addElement(d);
		}
	};

	@Before
	public void setUp() {
		Midp.init();
		StyleRegistry.display = Midp.display;
	}

	private static void show(final Displayable screen) {
		// The assertions read results right after show, paint and press, so callSerially must have
		// run the work by the time it returns.
		Midp.callSerially(new Runnable() {
			public void run() {
				MainCanvas2.show(Midp.display, screen);
			}
		});
	}

	/** Paints the shown screen into an image of the screen's size, as MainCanvas2 paints it. */
	private static Image paint() {
		// Painting into a fresh image lets hasInk read the pixels back.
		final Image image = Image.createImage(MainCanvas2.getScreenWidth(), MainCanvas2.getScreenHeight());
		Midp.callSerially(new Runnable() {
			public void run() {
				MainCanvas2.instance.paint(image.getGraphics());
			}
		});
		return image;
	}

	/** Presses and releases a key on the canvas. */
	private static void press(final int keyCode) {
		Midp.callSerially(new Runnable() {
			public void run() {
				// Press and release go together here; a test that needs them apart queues them
				// itself.
				MainCanvas2.instance.keyPressed(keyCode);
				MainCanvas2.instance.keyReleased(keyCode);
			}
		});
	}

	private static boolean hasInk(Image image, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		// The area must lie inside the image, or getRGB throws IllegalArgumentException.
		image.getRGB(rgb, 0, w, x, y, w, h);
		for (int i = 0; i < rgb.length; i++) {
			// The alpha is masked off, and any pixel that is not pure white counts as ink.
			if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void formOfTextLaysOutInsideTheScreenAndScrolls() {
		ItemForm form = new ItemForm("About", StyleRegistry.otherScreenLeftStyle);
		for (int i = 0; i < 6; i++) {
			form.appendText(LONG_TEXT, StyleRegistry.aboutFormTextStyle);
		}
		form.appendLabel("end");
		show(form);
		Image image = paint();
		int screenWidth = MainCanvas2.getScreenWidth();

		// Starting at -1 lets the first item sit at 0.
		int lastBottom = -1;
		for (int i = 0; i < form.getItemCount(); i++) {
			TextItem item = (TextItem) form.items.get(i);
			assertTrue("item " + i + " fits the width", item.width <= screenWidth);
			assertTrue("item " + i + " below the previous one", item.posY >= lastBottom);
			lastBottom = item.posY + item.height;
			for (int l = 0; l < item.lines.length; l++) {
				assertTrue(item.getFont().stringWidth(item.lines[l]) <= screenWidth);
			}
		}
		TextItem first = (TextItem) form.items.get(0);
		assertTrue("long text wrapped", first.lines.length > 1);
		assertTrue("text painted below the title", hasInk(image, 0, 30, screenWidth, 40));
		assertTrue("more than a screen of text", form.content.innerHeight > MainCanvas2.getScreenHeight());
		assertEquals(0, form.content.getScroll());

		press(KEY_DOWN);
		paint();
		int scrolled = form.content.getScroll();
		assertTrue("DOWN scrolls the text up", scrolled < 0);
		// 40 presses go well past the end, to check that scrolling stops there.
		for (int i = 0; i < 40; i++) {
			press(KEY_DOWN);
		}
		paint();
		int lastItemBottom = form.content.getScroll() + lastBottom;
		// The last item's bottom stays at least half a screen down, so the text never scrolls off
		// entirely.
		assertTrue("never scrolled beyond the last line", lastItemBottom >= MainCanvas2.getScreenHeight() / 2);
		int bottomScroll = form.content.getScroll();
		press(KEY_UP);
		paint();
		assertTrue("UP scrolls back", form.content.getScroll() > bottomScroll);
		for (int i = 0; i < 40; i++) {
			press(KEY_UP);
		}
		paint();
		assertEquals("UP goes back to the top", 0, form.content.getScroll());
	}

	@Test
	public void listSelectionMovesWithTheKeysAndSelectFiresTheCommand() {
		BaseMenu menu = new BaseMenu("Main menu", 3, StyleRegistry.menuStyle);
		menu.appendItem("Synchronise", null);
		menu.appendItem("Back up files", null);
		menu.appendItem("Profiles", null);
		menu.setCommandListener(recorder);
		show(menu);
		paint();
		assertEquals(0, menu.getSelectedIndex());

		press(KEY_DOWN);
		press(KEY_DOWN);
		assertEquals(2, menu.getSelectedIndex());
		press(KEY_DOWN);
		assertEquals("the last entry stays selected", 2, menu.getSelectedIndex());
		press(KEY_UP);
		assertEquals(1, menu.getSelectedIndex());
		assertEquals(0, fired.size());

		press(KEY_FIRE);
		// One firing gives two entries: the command and the menu.
		assertEquals(2, fired.size());
		assertSame(BaseMenu.SELECT_COMMAND, fired.elementAt(0));
		assertSame(menu, fired.elementAt(1));
		assertEquals(1, menu.getSelectedIndex());

		// the left soft key carries the select command too
		press(FormBase.KEY_LEFT_SOFT);
		assertEquals(4, fired.size());
		assertSame(BaseMenu.SELECT_COMMAND, fired.elementAt(2));

		menu.deleteAll();
		press(FormBase.KEY_LEFT_SOFT);
		assertEquals("an empty list has no select command", 4, fired.size());
	}

	@Test
	public void textFieldTakesTypedKeys() {
		ItemForm form = new ItemForm("Send a text");
		TextField message = new TextField("", "", 10, 0);
		TextField number = new TextField("", "", 20, TextField.PHONENUMBER);
		TextField shown = new TextField("", "fixed", 20, TextField.UNEDITABLE);
		form.addItem(message);
		form.addItem(shown);
		form.addItem(number);
		show(form);
		paint();

		// Repeating a key cycles through its letters, and pressing another key commits the pending
		// one.
		press('4');
		press('4');
		press('2');
		assertEquals("key 4 twice gives h, then 2 gives a", "ha", message.getText());
		press('#');
		press('2');
		press('2');
		press('2');
		assertEquals("haC", message.getText());
		press(TextField.KEY_CLEAR);
		assertEquals("ha", message.getText());
		press('0');
		press('0');
		assertEquals("ha0", message.getText());
		paint();
		assertTrue("the field shows what was typed", message.lines[0].startsWith("ha0"));

		press(KEY_DOWN);
		press('*');
		press('3');
		press('3');
		assertEquals("the read-only field is skipped; digits go in as they are", "+33", number.getText());
		assertEquals("fixed", shown.getText());

		for (int i = 0; i < 30; i++) {
			press('1');
		}
		// "+33" plus 17 of the 30 presses fill the 20 characters; the rest are refused.
		assertEquals(20, number.getText().length());
		number.setMaxLength(4);
		// Lowering the limit cuts the text to its first 4 characters.
		assertEquals("+331", number.getText());

		press(KEY_UP);
		// Set after "ha0" is in, so the field is already full.
		message.setMaxLength(3);
		press('4');
		press('4');
		assertEquals("a full field takes no letter, nor changes its last one", "ha0", message.getText());
	}

	@Test
	public void exclusiveChoiceHasOneSelectedEntry() {
		ChoiceGroup met = new ChoiceGroup("", 1);
		ListItem ann = new ListItem("Ann", null, 1);
		ann.setSelected(true);
		met.append(ann);
		assertTrue("the entry appended selected stays so", met.isSelected(0));
		assertEquals(0, met.getSelectedIndex());

		ChoiceGroup phones = new ChoiceGroup("", 1);
		phones.append("Bob", null);
		phones.append("Eve", null);
		assertEquals(0, phones.getSelectedIndex());
		assertTrue("the entry reported selected is the one shown selected", phones.isSelected(0));
		ItemForm form = new ItemForm("Free chat");
		form.addItem(phones);
		show(form);
		paint();
		press(KEY_DOWN);
		press(KEY_FIRE);
		assertEquals(1, phones.getSelectedIndex());
		assertTrue(phones.isSelected(1));
		assertFalse(phones.isSelected(0));
	}

	@Test(timeout = 20000)
	public void aWordWiderThanTheLineIsCutOneCharacterALine() {
		// The line is narrower than one W, yet wrap must still put one character on each line. The
		// timeout turns a wrap that never advances into a failure.
		String[] lines = StringUtil.wrap("WWWW", Font.getDefaultFont(), 1, 1);
		assertEquals(4, lines.length);
		for (int i = 0; i < lines.length; i++) {
			assertEquals("W", lines[i]);
		}
	}

	@Test
	public void focusComingFromBelowFindsTheLastFocusableItemOfAGroup() {
		ItemForm form = new ItemForm("Profile");
		TextField top = new TextField("", "", 10, 0);
		Container group = new Container(false, StyleRegistry.formListStyle);
		TextField inner = new TextField("", "", 10, 0);
		group.add(inner);
		// The note comes after the field, so focus coming from below must land on the field, not
		// the note.
		group.add(new TextItem(null, "a note below the field"));
		TextField bottom = new TextField("", "", 10, 0);
		form.addItem(top);
		form.addItem(group);
		form.addItem(bottom);
		show(form);
		paint();
		press(KEY_DOWN);
		paint();
		assertSame(inner, group.getFocusedItem());
		press(KEY_DOWN);
		paint();
		assertSame(bottom, form.content.getFocusedItem());
		// Moving UP from bottom enters the group at its last focusable item.
		press(KEY_UP);
		paint();
		assertSame(group, form.content.getFocusedItem());
		assertSame("the field above the note", inner, group.getFocusedItem());
	}

	@Test
	public void normalColumnsTooWideKeepTheLastPartRowInTheHeight() {
		PropertyBag twoColumns = new PropertyBag(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, Font.getDefaultFont(),
				null, null, new short[] {4}, new Object[] {new Integer(2)});
		ItemForm form = new ItemForm("Table", twoColumns);
		for (int i = 0; i < 3; i++) {
			form.appendLabel(LONG_TEXT);
		}
		show(form);
		paint();
		FormItem last = form.content.getItem(2);
		assertTrue("the third item below the first row", last.posY > 0);
		// With three items in two columns, the third starts a second row, and the content height
		// must include it.
		assertTrue("the content holds the last row", form.content.innerHeight >= last.posY + last.height);
	}

	@Test
	public void popupChoiceOpensOnFireAndSelectsTheFocusedEntry() {
		ItemForm form = new ItemForm("Preferences");
		final ChoiceGroup choice = new ChoiceGroup("", 4, StyleRegistry.choiceOfDetailsContentStyle);
		choice.append("--Select--", null);
		choice.append("Single", null);
		choice.append("Married", null);
		final FormItem[] changed = new FormItem[1];
		form.setSelectionCallback(new ResultHandler() {
			public void handle(FormItem item) {
				changed[0] = item;
			}
		});
		form.addItem(choice);
		show(form);
		paint();
		// Measured while closed, for comparison with the open popup.
		int closedHeight = choice.height;
		assertEquals(0, choice.getSelectedIndex());

		press(KEY_FIRE);
		paint();
		assertTrue("the open popup shows all entries", choice.height > 2 * closedHeight);
		press(KEY_DOWN);
		press(KEY_DOWN);
		// Moving inside the open popup selects nothing yet; only FIRE does.
		assertNull(changed[0]);
		press(KEY_FIRE);
		paint();
		assertEquals(2, choice.getSelectedIndex());
		assertTrue(choice.isSelected(2));
		assertFalse(choice.isSelected(0));
		assertSame("the form is told of the change", choice, changed[0]);
		assertEquals("closed again", closedHeight, choice.height);
	}

	@Test
	public void aKeyReleasedOnTheNextScreenIsNotASelectionThere() {
		final BaseMenu phones = new BaseMenu("Free chat", 3, StyleRegistry.menuStyle);
		phones.appendItem("EmuDevice0B1000000001", null);
		phones.setCommandListener(recorder);
		ItemForm form = new ItemForm("Profiles");
		final Command chat = new Command("Free chat", Command.SCREEN, 1);
		form.addCommand(chat);
		form.addCommand(new Command("Help", Command.SCREEN, 2));
		form.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				if (c == chat) {
					MainCanvas2.show(Midp.display, phones);
				}
			}
		});
		show(form);
		paint();
		press(FormBase.KEY_LEFT_SOFT); // Options
		// Press and release are queued as separate tasks, so the switch to the list made on the
		// press has happened before the release arrives.
		Midp.callSerially(new Runnable() {
			public void run() {
				MainCanvas2.instance.keyPressed(KEY_FIRE); // Free chat, chosen on the press
			}
		});
		Midp.callSerially(new Runnable() {
			public void run() {
				MainCanvas2.instance.keyReleased(KEY_FIRE);
			}
		});
		assertSame(phones, MainCanvas2.getCurrent(Midp.display));
		assertEquals("FIRE's release reached the list shown", 0, fired.size());
	}

	@Test
	public void severalCommandsOpenAMenuOnTheLeftSoftKey() {
		ItemForm form = new ItemForm("Profile");
		Command back = new Command("Return", Command.BACK, 1);
		Command save = new Command("Save", Command.OK, 1);
		Command delete = new Command("Delete", Command.SCREEN, 2);
		form.addCommand(delete);
		form.addCommand(save);
		form.addCommand(back);
		form.setCommandListener(recorder);
		show(form);
		Image image = paint();
		int h = MainCanvas2.getScreenHeight();
		// Needs a screen at least 12 pixels high and 40 wide, or getRGB throws.
		assertTrue("the soft key labels are painted", hasInk(image, 0, h - 12, 40, 10));

		// The BACK command goes straight on the right soft key.
		press(FormBase.KEY_RIGHT_SOFT);
		assertSame(back, fired.elementAt(0));
		press(FormBase.KEY_LEFT_SOFT);
		// Both entries are Return's firing; the left soft key only opened the menu.
		assertEquals("the menu opens first", 2, fired.size());
		press(KEY_DOWN);
		// The menu lists Save (priority 1) before Delete (priority 2), so one DOWN reaches Delete.
		press(KEY_FIRE);
		assertSame("menu in priority order", delete, fired.elementAt(2));
		assertSame(form, fired.elementAt(3));

		form.removeCommand(delete);
		press(FormBase.KEY_LEFT_SOFT);
		assertSame("one command goes straight on the key", save, fired.elementAt(4));
	}

	@Test
	public void tableFormKeepsLabelAndFieldOnOneRowWhenTheFieldIsFocused() {
		ItemForm form = new ItemForm("Registration information", StyleRegistry.activationFormStyle);
		TextItem[] labels = new TextItem[2];
		TextField[] fields = new TextField[2];
		for (int i = 0; i < 2; i++) {
			labels[i] = new TextItem(null, "Name " + i);
			form.addItemWithStyle(labels[i], StyleRegistry.activationFormItemLabelStyle);
			fields[i] = new TextField(null, "", 20, 0);
			form.addItemWithStyle(fields[i], StyleRegistry.activationFormItemTextStyle);
		}
		show(form);
		paint();
		assertSame("the first field has the focus", fields[0], form.content.getFocusedItem());
		for (int i = 0; i < 2; i++) {
			assertEquals(0, labels[i].posX);
			assertTrue("field " + i + " right of its label", fields[i].posX > 0);
			assertEquals("field " + i + " on its label's row", labels[i].posY, fields[i].posY);
			assertTrue(fields[i].posX + fields[i].width <= MainCanvas2.getScreenWidth());
		}
		assertTrue(labels[1].posY > labels[0].posY);

		TableLayout table = (TableLayout) form.content.renderer;
		// canFocus only answers the question; focus must stay where it was.
		assertTrue(table.canFocus(KEY_DOWN, Canvas.DOWN));
		assertSame("asking moves no focus", fields[0], form.content.getFocusedItem());

		// Set by hand with spanFixed, so the setStyle below must not reset it.
		labels[1].span = 3;
		labels[1].spanFixed = true;
		labels[1].setStyle(StyleRegistry.activationFormItemLabelStyle);
		paint();
		assertEquals("a span fixed by code outlives a new style", 3, labels[1].span);
		// A span of 3 leaves no room for the field on the label's row.
		assertTrue("the label fills its row", fields[1].posY > labels[1].posY);
	}
}
