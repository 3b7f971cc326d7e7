/*
 * Arranges a container's items either in one vertical column or in a grid whose column widths
 * follow sizeMode, storing each item's position, the row heights and the content size.
 * readAttributes decides columns and sizeMode from the style. layoutItems must run before paint or
 * any focus move, because it stores the container, focus index and focus item that those read.
 * Painting skips items outside the clip and draws the focused item last. Directional keys move the
 * focus through moveFocus, which canFocus reuses with probing set so that nothing changes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TableLayout extends LayoutBase {
	// 0 = single column, 1 = equal column widths, 2 = normal columns, 3 = given column widths
	protected int sizeMode = 0;
	protected int columns;
	/**
	 * In mode 3, the index of the column given as "*", or -1 if there is none.
	 */
	private int starIndex;
	protected int[] columnWidths;
	protected int[] rowHeights;
	protected int rowCount;
	protected int cachedWidth;
	protected boolean fixedSize;
	protected boolean horizontalNav = true;
	protected boolean verticalNav = true;
	protected boolean invalidated;
	protected boolean wrapAround = true;
	protected boolean expandHeight = true;
	protected boolean lockFocus = true;
	protected transient Container container;
	protected transient FormItem focusItem;
	// 3 when a focusable item is contained, else 0
	protected int overflowMode;
	protected int focusIndex = -1;
	/** true while canFocus asks where a key would move the focus: moveFocus then moves nothing */
	private boolean probing;

	protected TableLayout() {
	}

	/**
	 * Lays out the items either as a table with columns or as a single vertical column.
	 */
	protected void layoutItems(final FormItem item, final int firstLineWidth, final int maxWidth) {
		// The item must be a Container, otherwise the cast throws.
		final Container container = (Container) item;
		focusIndex = container.focusIndex;
		focusItem = container.getFocusedItem();
		// Starts from the container's cyclic setting, and the loop below clears it if any direct
		// child is a Container with more than one item.
		wrapAround = container.cyclic;
		//Nested containers with more than one child disable wrap-around
		FormItem litem = container.head;
		while (wrapAround && litem != null) {
			final boolean isContainer = litem instanceof Container;
			if (isContainer) {
				if (((Container) litem).size() > 1) {
					wrapAround = false;
					break;
				}
			}
			litem = litem.next;
		}

		this.container = container;
		final FormItem[] items = container.getItems();

		// The grid path needs a table mode and at least two items; anything else is stacked in one
		// column.
		if (sizeMode != 0 && items.length > 1) {
			horizontalNav = true;
			final boolean isFixed = sizeMode == 2;
			//allocate column widths array and init with the (avg width / columns)
			if (sizeMode == 3) {
				// The star column takes what is left. Example: maxWidth 300, three columns given
				// as 50,*,80 and hSpacing 5 give offset 130 and a star width of 300-130-10 = 160.
				if (starIndex != -1) {
					int offset = 0;
					for (int i = 0; i < columns; i++) {
						final int colWidth = (i == starIndex) ? 0 : columnWidths[i];
						offset += colWidth;
					}
					columnWidths[starIndex] = maxWidth - offset - hSpacing * (columns - 1);
				}
			} else {
				int defaultWidth;
				// Example with maxWidth 300, three columns and hSpacing 5: mode 2 starts every
				// column at 290 and mode 1 at 290/3 = 96. Mode 3 without a star keeps the widths
				// parsed in readAttributes.
				if (isFixed) defaultWidth = maxWidth - hSpacing * (columns - 1);
				else defaultWidth = (maxWidth - hSpacing * (columns - 1)) / columns;
				columnWidths = new int[columns];
				for (int i = 0; i < columns; i++) {
					columnWidths[i] = defaultWidth;
				}
			}
			// Collects one row height per row, in row order.
			final ObjectList linebreaks = new ObjectList(items.length / columns + 1);
			int rowHeight = 0;
			int ci = 0;
			int y = 0;
			int maxColIndex = 0;
			int[] colWidths = null;
			if (isFixed) {
				colWidths = new int[columns];
			}
			int maxW = 0;
			boolean deny = false;
			int px = 0;
			//Compute positions. Items will be only added to a line if their width does not exceed the given one.
			for (int i = 0; i < items.length; i++) {
				final FormItem fitem = items[i];
				final int cWidth = columnWidths[ci];
				// compute spanning columns
				int span = fitem.span;
				// The style integer overrides the item's span unless the span is marked fixed.
				if (!fitem.spanFixed && fitem.style != null) {
					Integer num = fitem.style.getInteger(106);
					if (num != null) span = num.intValue();
				}
				int availableWidth = cWidth;
				if (span > 1) {
					// Span is clipped to the columns left in this row. Example: 3 columns, ci 1,
					// span 5 gives span 2, so ci never passes columns.
					maxColIndex = columns - ci;
					if (span > maxColIndex) span = maxColIndex;
					if (!isFixed) {
						// A span that reaches the last column takes all the width to the right of
						// the earlier columns; a shorter span adds each covered column plus its
						// spacing. In mode 2 the width stays that of one column.
						if (span == maxColIndex) {
							int sum = 0;
							for (int c = 0; c < ci; c++) {
								final int colWidth = columnWidths[c];
								sum += colWidth + hSpacing;
							}
							availableWidth = maxWidth - sum;
						} else {
							for (int k = ci + 1; k < ci + span; k++) {
								final int colWidth = columnWidths[k];
								availableWidth += colWidth + hSpacing;
							}
						}
					}
				}
				int w = fitem.measureWidth(availableWidth, availableWidth);
				int h = fitem.measureHeight(availableWidth, availableWidth);
				if (fitem.appearanceMode != 0) {
					deny = true;
				}
				if (h > rowHeight) {
					rowHeight = h;
				}
				// Only single-column items feed the measured column widths and maxW, so a column
				// holding only spanning items stays 0 in colWidths.
				if (span == 1) {
					if (isFixed) {
						if (w > colWidths[ci]) {
							colWidths[ci] = w;
						}
					}
					if (w > maxW) {
						maxW = w;
					}
				}
				// Writes the clipped span back to the item and clears spanFixed, so later passes
				// read the clipped value.
				if (fitem.span != span) {
					fitem.span = span;
					fitem.spanFixed = false;
				}
				ci += span;

				fitem.posX = px;
				fitem.posY = y;
				// px is provisional; the x pass further down sets the final posX from the finished
				// column widths.
				px += availableWidth;

				if (ci == columns) {
					ci = 0;
					px = 0;
					linebreaks.add(new Integer(rowHeight));
					// Each full row adds vSpacing after it, so a grid ending on a full row
					// includes one trailing vSpacing in its height.
					y += rowHeight + vSpacing;
					rowHeight = 0;
				}
			}
			if (deny) {
				overflowMode = 3;
			} else {
				overflowMode = 0;
			}
			if (ci != 0) {
				linebreaks.add(new Integer(rowHeight));
				y += rowHeight;
			}
			//store row heights
			rowCount = linebreaks.size();
			rowHeights = new int[rowCount];
			for (int i = 0; i < rowCount; i++) {
				rowHeights[i] = ((Integer) linebreaks.get(i)).intValue();
			}
			//Update column widths in fixed mode
			if (isFixed) {
				// limit is an equal share of the width. Columns at or below it count as narrow:
				// curTotalWidth sums them and entries counts the wider ones. Example: width 290
				// and three columns give limit 96; measured widths 40, 200, 150 give total 390,
				// curTotalWidth 40 and entries 2.
				final int availWidth = maxWidth - hSpacing * (columns - 1);
				final int limit = availWidth / columns;
				int curTotalWidth = 0;
				int entries = columns;
				int total = 0;
				for (int i = 0; i < colWidths.length; i++) {
					final int col = colWidths[i];
					if (col <= limit) {
						curTotalWidth += col;
						entries--;
					}
					total += col;
				}
				// When everything fits, columns whose width is 0 share the leftover and the last
				// of them takes the remainder. Example: 101 left over for two columns gives 50,
				// then 51. With no zero columns, the leftover stays unused.
				if (total <= availWidth) {
					int free = 0;
					for (int e = 0; e < colWidths.length; e++) {
						if (colWidths[e] == 0) free++;
					}
					if (free > 0) {
						int r = availWidth - total;
						for (int e = 0; e < colWidths.length; e++) {
							if (colWidths[e] == 0) {
								int cwidth;
								if (free == 1) {
									cwidth = r;
								} else {
									cwidth = r / free;
								}
								colWidths[e] = cwidth;
								free--;
								r -= cwidth;
							}
						}
					}
					columnWidths = colWidths;
				} else {
					// Here total exceeds availWidth, so at least one column is above limit and
					// entries is at least 1. In the example, (290-40)/2 gives newModeLimit 125;
					// items in wide columns that are wider than that are measured again at 125,
					// and the row heights and posY values are rebuilt.
					final int remainingWidth = availWidth - curTotalWidth;
					final int newModeLimit = remainingWidth / entries;
					final int[] newColWidths = new int[columns];
					rowHeight = (y = ci = 0);
					int rowIndex = 0;
					int thisItemWidth = 0;
					int thisItemHeight = 0;
					int thisColumnWidth = 0;
					for (int i = 0; i < items.length; i++) {
						final FormItem fitem = items[i];
						thisItemWidth = fitem.width;
						thisItemHeight = fitem.height;
						thisColumnWidth = colWidths[ci];
						if (fitem.span == 1) {
							// Narrow columns keep their measured width; wide columns grow only to
							// the widest single-column item found after the new measurement.
							if (thisColumnWidth <= limit) {
								newColWidths[ci] = colWidths[ci];
							} else {
								if (thisItemWidth > newModeLimit) {
									thisItemWidth = fitem.measureWidth(newModeLimit, newModeLimit);
									thisItemHeight = fitem.measureHeight(newModeLimit, newModeLimit);
								}
								if (thisItemWidth > newColWidths[ci]) {
									newColWidths[ci] = thisItemWidth;
								}
							}
						}
						ci += fitem.span;
						if (thisItemHeight > rowHeight) {
							rowHeight = thisItemHeight;
						}
						fitem.posY = y;
						if (ci == columns) {
							ci = 0;
							rowHeights[rowIndex] = rowHeight;
							y += rowHeight + vSpacing;
							rowHeight = 0;
							rowIndex++;
						}
					}
					if (ci != 0) {
						rowHeights[rowIndex] = rowHeight;
						y += rowHeight;
					}
					columnWidths = newColWidths;
				}
			} else if (sizeMode == 1) { //stretch to common width
				// Mode 1 gives every column the widest single-column item, unless flag 0x800 is
				// set, in which case the equal share from above is kept.
				if (!isFixedWidth()) {
					for (int i = 0; i < columnWidths.length; i++) {
						columnWidths[i] = maxW;
					}
				}
			}
			//Update x-Coords
			int x = 0;
			ci = 0;
			for (int i = 0; i < items.length; i++) {
				final FormItem fitem = items[i];
				fitem.posX = x;
				// x advances by the column at ci, and ci then moves on by the item's span.
				x += columnWidths[ci] + hSpacing;
				ci += fitem.span;
				if (ci == columns) {
					ci = 0;
					x = 0;
				}
			}
			int w = 0;
			// Each column adds its spacing, so contentWidth includes one trailing hSpacing.
			for (int i = 0; i < columnWidths.length; i++) {
				w += columnWidths[i] + hSpacing;
			}
			// Vertical moves need more than one row; a single-row grid moves only left and right.
			verticalNav = rowCount > 1;
			contentWidth = w;
			contentHeight = y;
		} else {
			horizontalNav = false;
			// Every item sits at x 0 and is followed by vSpacing, the last one included.
			verticalNav = true;
			// Style flag 0x0400 leaves the focused item's width out of maxW; when the layout has
			// focusable items and a focus item, that item is measured again below at maxWidth
			// instead.
			final boolean ignoreFocusItem = (container.styleFlags & 0x0400) == 0x0400;
			int y = 0;
			int maxW = 0;
			boolean deny = false;
			for (int i = 0; i < items.length; i++) {
				final FormItem fitem = items[i];

				final int w = fitem.measureWidth(firstLineWidth, maxWidth);
				final int ih = fitem.measureHeight(firstLineWidth, maxWidth);
				if (fitem.appearanceMode != 0) {
					deny = true;
				}
				final int tw = ignoreFocusItem && i == focusIndex ? 0 : w;
				if (tw > maxW) {
					maxW = tw;
				}
				fitem.posY = y;
				fitem.posX = 0;
				y += ih + vSpacing;
			}
			if (deny) {
				overflowMode = 3;
				if (ignoreFocusItem) {
					if (focusItem != null) {
						final FormItem fixItem = focusItem;
						fixItem.spanFixed = false;
						final boolean isAllowed = fixItem.measureAllowed;
						int fw = fixItem.width;
						if (isAllowed) {
							// measureAllowed is cleared only during this measurement and is
							// restored to true, and only when it was true to begin with.
							fixItem.measureAllowed = false;
							fw = fixItem.measureWidth(maxWidth, maxWidth);
							fixItem.spanFixed = false;
							fixItem.measureAllowed = true;
						}
						if (fw > maxW) {
							maxW = fw;
						}
						// The container's minWidth sets a lower bound only on this path.
						if (container.minWidth != 0) {
							if (maxW < container.minWidth) {
								maxW = container.minWidth;
							}
						}
					}
				}
			} else {
				overflowMode = 0;
			}
			contentHeight = y;
			contentWidth = maxW;
		}
	}

	protected boolean isFixedWidth() {
		return (flags & 0x800) == 0x800;
	}

	protected void paint(final FormItem ownerItem, final int offsetX, final int offsetY, final int leftX, final int rightX, final Graphics g) {
		final FormItem[] items = container.getItems();
		// The clip is read once and passed down, so each item's visibility test uses the same
		// rectangle.
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		paintItems(container, items, offsetX, offsetY, leftX, rightX, clipX, clipY, clipWidth, clipHeight, g);
	}

	protected void paintItems(final Container container, final FormItem[] items,
			final int offsetX, final int offsetY, final int leftX, final int rightX,
			final int clipX, final int clipY, final int clipWidth, final int clipHeight, final Graphics g) {
		int focusLeftX = leftX;
		int focusRightX = rightX;
		if (sizeMode != 0 && items.length != 1) {
			int width = 0;
			int col = 0;
			for (int i = 0; i < items.length; i++) {
				final FormItem fitem = items[i];
				final int x = offsetX + fitem.posX;
				final int y = offsetY + fitem.posY;
				// A cell's right edge is its column width plus each further spanned column and its
				// spacing.
				width = columnWidths[col];
				if (fitem.span > 1) {
					for (int k = col + 1; k < col + fitem.span; k++) {
						width += columnWidths[k] + hSpacing;
					}
				}
				final int fleftX = x;
				final int frightX = fleftX + width;
				// The focused item is skipped here so that it is drawn last, over its neighbours,
				// inside the cell bounds recorded for it.
				if (i == focusIndex) { //paint focus item at last
					focusLeftX = fleftX;
					focusRightX = frightX;
				} else {
					paintItem(fitem, i, x, y, fleftX, frightX, clipX, clipY, clipWidth, clipHeight, g);
				}
				col += fitem.span;
				if (col == columns) {
					col = 0;
				}
			}
		} else {
			for (int i = 0; i < items.length; i++) {
				if (i == focusIndex) continue;
				final FormItem fitem = items[i];
				final int x = offsetX + fitem.posX;
				final int y = offsetY + fitem.posY;
				paintItem(fitem, i, x, y, leftX, rightX, clipX, clipY, clipWidth, clipHeight, g);
			}
		}
		if (focusItem != null) {
			// On the single-column path the focused item keeps the full leftX and rightX range.
			paintItem(focusItem, focusIndex, offsetX + focusItem.posX, offsetY + focusItem.posY, focusLeftX, focusRightX, clipX, clipY, clipWidth, clipHeight, g);
		}
	}

	protected void paintItem(final FormItem fitem, final int i, final int x, final int y, final int fleftX, final int frightX, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final Graphics g) {
		//Just paint the item when it overlaps the clip rectangle
		if (
				((y < clipY + clipHeight && (y + fitem.height) > clipY || (fitem.viewX != -9999 && (y + fitem.viewY) < clipY + clipHeight && (y + fitem.viewY + fitem.viewHeight) > clipY))
						&& (x < clipX + clipWidth && (x + fitem.width) > clipX))) {
			// An item is painted when its box, or its view rectangle if viewX is not -9999,
			// overlaps the clip vertically, and its box overlaps it horizontally. Example: clip y
			// 100 with height 50 and an item at y 140 with height 20 overlap, since 140 < 150 and
			// 160 > 100.
			fitem.paint(x, y, fleftX, frightX, g);
		}
	}

	protected FormItem findFocusTarget(final int keyCode, final int gameAction) {
		final FormItem[] items = container.getItems();
		// The digit keys '6', '8', '4' and '2' are left out even when they map to these game
		// actions. In a grid, DOWN and UP skip columns-1 items to reach the next or previous row;
		// RIGHT and LEFT step by one. Returns null when no case matches.
		if ((horizontalNav && gameAction == Canvas.RIGHT && keyCode != '6') || (verticalNav && gameAction == Canvas.DOWN && keyCode != '8')) {
			if (gameAction == Canvas.DOWN && sizeMode != 0) {
				return moveFocus(true, columns - 1, items);
			} else {
				return moveFocus(true, 0, items);
			}
		}
		if ((horizontalNav && gameAction == Canvas.LEFT && keyCode != '4') || (verticalNav && gameAction == Canvas.UP && keyCode != '2')) {
			if (gameAction == Canvas.UP && sizeMode != 0) {
				return moveFocus(false, -(columns - 1), items);
			} else {
				return moveFocus(false, 0, items);
			}
		}
		return null;
	}

	/**
	 * Moves the focus to the next or previous focusable item (only finds it while canFocus asks).
	 *
	 * @param down   direction
	 * @param offset number of columns to skip
	 * @param items  items to search on
	 * @return the item the focus moves to, or null if it does not move
	 */
	protected FormItem moveFocus(boolean down, int offset, final FormItem[] items) {
		final Container container = this.container;
		// A local copy lets the search wrap once without changing the field.
		boolean wrapAround = this.wrapAround;
		if (!wrapAround) {
			if (down && offset != 0) {
				// Without wrap-around, a row jump down from the last row finds nothing.
				if (isInLastRow(focusIndex)) {
					return null;
				}
			}
		}
		int index = focusIndex;
		// Walks from the focus, adding spans, until |offset|+1 columns are counted. Example: three
		// columns of single items with the focus at 1 and moving down: the walk stops at index 3,
		// and the loop below starts at 4, the cell below.
		if (index != -1 && offset != 0) {
			int count = 0;
			final int neededCount = Math.abs(offset) + 1;
			boolean next;
			FormItem citem = items[index];
			do {
				next = false;
				count += citem.span;
				if (count < neededCount) {
					if (down) {
						index++;
						if (index == items.length - 1) { //the last item is skipped
							// Reaching the last item during the row walk: without wrap-around
							// nothing is found; otherwise the walk stops one item before it, so
							// the loop below tries the last item next.
							if (!wrapAround) {
								return null;
							} else {
								index = items.length - 2;
							}
						} else {
							if (index < items.length) {
								citem = items[index];
								next = true;
							} else { //overflow
								if (!wrapAround) {
									return null;
								} else {
									index = items.length - 1;
								}
							}
						}
					} else { //up
						index--;
						if (index < 0) {
							// Going up past the first item stops the walk at 1, so the loop below
							// tries item 0 next.
							index = 1;
						} else {
							citem = items[index];
							next = true;
						}
					}
				}
			} while (next);
			// When the walk lands on a multi-column item other than the focus, index steps back
			// one place against the direction of travel, so the loop below lands on that item
			// itself.
			if (count >= neededCount && citem.span != 1 && index != focusIndex) {
				if (!down) {
					index = (index + 1) % items.length;
				} else {
					index--;
					if (index < 0) {
						index = items.length + index;
					}
				}
			}
		}
		FormItem item = null;
		// Steps one item at a time, skipping items with appearanceMode 0. At either end it wraps
		// once if allowed, otherwise it stops; if no focusable item exists, the item left in hand
		// fails the check below and null is returned.
		do {
			if (down) {
				index++;
				if (index >= items.length) {
					if (!wrapAround) {
						break;
					} else {
						wrapAround = false;
						index = 0;
					}
				}
			} else {
				index--;
				if (index < 0) {
					if (!wrapAround) {
						break;
					} else {
						wrapAround = false;
						index = items.length - 1;
					}
				}
			}
			item = items[index];
		} while (item.appearanceMode == 0);

		if (item != null && item.appearanceMode != 0 && item != focusItem) {
			final PropertyBag style = getStyle();
			final FormItem fitem = focusItem;
			//check overscroll
			if (style != null && fitem != null && index > focusIndex) {
				final int y = item.posY - fitem.posY + (fitem.posY + container.getHeight());
				if (y > MainCanvas2.getScreenHeight()) {
					return null;
				}
			}
			// While probing, the target is only reported and the focus is not set.
			if (!probing) {
				setFocusTo(index, item);
			}
			return item;
		}
		return null;
	}

	protected boolean isInLastRow(int col) {
		// In a grid, the sum of spans before col, divided by columns, gives the row. Example:
		// three columns of single items, col 7 and rowCount 3 give row 2, the last row.
		if (sizeMode != 0 && container.size() > 1) {
			int sum = 0;
			for (int i = 0; i < col; i++) {
				sum += container.getItem(i).span;
			}
			final int rowIndex = sum / columns;
			final int lastRow = rowCount - 1;
			return rowIndex == lastRow;
		} else {
			return col == container.size() - 1;
		}
	}

	protected void setFocusTo(int index, FormItem item) {
		int gameAction = 0;
		// The direction passed on is DOWN for a higher index, UP for a lower one and 0 for the
		// same index.
		if (focusIndex < index) {
			gameAction = Canvas.DOWN;
		} else if (focusIndex == index) {
			gameAction = 0;
		} else {
			gameAction = Canvas.UP;
		}
		setFocusAt(index, item, gameAction);
	}

	protected void setFocusAt(int index, FormItem item, int gameAction) {
		container.setFocus(index, item, gameAction);
	}

	protected void readAttributes(PropertyBag attr) {
		super.readAttributes(attr);
		// Integer attribute 4 turns table mode on with that many columns, and string attribute 5
		// picks the mode: "equal" gives 1, "normal" or no value gives 2, and a comma list with one
		// entry per column gives 3; a list of the wrong length falls back to 2. Without attribute
		// 4, sizeMode is left unchanged.
		Integer cInt = attr.getInteger(4);
		if (cInt != null) { //table mode enabled
			columns = cInt.intValue();
			sizeMode = 2;
			final String sizeAtt = attr.getString(5);
			if (sizeAtt != null) {
				if ("equal".equals(sizeAtt)) {
					sizeMode = 1;
				} else if ("normal".equals(sizeAtt)) {
					//keep normal columns
				} else { // number list or *
					final String[] nums = StringUtil.split(sizeAtt, ',');
					if (nums.length != columns) {
						sizeMode = 2;
					} else {
						sizeMode = 3;
						columnWidths = new int[columns];
						starIndex = -1;
						for (int i = 0; i < nums.length; i++) {
							final String numStr = nums[i];
							// The first "*" becomes the star column with width 0 and any later "*"
							// gets 30. Example: "40,*,60" gives 40, 0, 60 with starIndex 1.
							// Integer.parseInt throws on any other non-numeric entry.
							if ("*".equals(numStr)) {
								if (starIndex != -1) {
									columnWidths[i] = 30;
								} else {
									starIndex = i;
									columnWidths[i] = 0;
								}
							} else {
								final int num = Integer.parseInt(numStr);
								columnWidths[i] = num;
							}
						}
						sizeMode = 3;
					}
				}
			}
		}
	}

	public void invalidate() {
		invalidated = true;
		super.invalidate();
	}

	protected PropertyBag getStyle() {
		return container.getStyle();
	}

	public boolean canFocus(int keyCode, int gameAction) {
		// The finally block clears probing even if the search throws, so later key handling still
		// moves the focus.
		probing = true;
		try {
			if (findFocusTarget(keyCode, gameAction) != null) {
				return true;
			}
			return false;
		} finally {
			probing = false;
		}
	}

	public PropertyBag bindItem(int parentFocusIndex, FormItem parentItem, final int direction, final PropertyBag attr) {
		// Sets the focus state directly without a layout pass, then returns whatever the item's
		// focus call returns for this direction.
		focusIndex = parentFocusIndex;
		focusItem = parentItem;
		return parentItem.focus(attr, direction);
	}

	/**
	 * Must mirror write field by field. An array whose presence flag is false keeps its current
	 * value here. The container and focus item are not read and are set again by layoutItems.
	 */
	public void read(DataInputStream in) throws IOException {
		super.read(in);
		wrapAround = in.readBoolean();
		expandHeight = in.readBoolean();
		lockFocus = in.readBoolean();
		overflowMode = in.readInt();
		sizeMode = in.readInt();
		final boolean isNotNullOfcolumnWidths = in.readBoolean();
		if (isNotNullOfcolumnWidths) {
			final int length = in.readInt();
			columnWidths = new int[length];
			for (int i = 0; i < length; i++) {
				columnWidths[i] = in.readInt();
			}
		}
		fixedSize = in.readBoolean();
		focusIndex = in.readInt();
		horizontalNav = in.readBoolean();
		verticalNav = in.readBoolean();
		columns = in.readInt();
		rowCount = in.readInt();
		invalidated = in.readBoolean();
		final boolean isNotNullOfrowHeights = in.readBoolean();
		if (isNotNullOfrowHeights) {
			final int length = in.readInt();
			rowHeights = new int[length];
			for (int i = 0; i < length; i++) {
				rowHeights[i] = in.readInt();
			}
		}
		starIndex = in.readInt();
		cachedWidth = in.readInt();
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeBoolean(wrapAround);
		out.writeBoolean(expandHeight);
		out.writeBoolean(lockFocus);
		out.writeInt(overflowMode);
		out.writeInt(sizeMode);
		// Each array is written as a presence flag, then its length, then its values.
		if (columnWidths != null) {
			out.writeBoolean(true);
			final int length = columnWidths.length;
			out.writeInt(length);
			for (int i = 0; i < length; i++) {
				out.writeInt(columnWidths[i]);
			}
		} else {
			out.writeBoolean(false);
		}
		out.writeBoolean(fixedSize);
		out.writeInt(focusIndex);
		out.writeBoolean(horizontalNav);
		out.writeBoolean(verticalNav);
		out.writeInt(columns);
		out.writeInt(rowCount);
		out.writeBoolean(invalidated);
		if (rowHeights != null) {
			out.writeBoolean(true);
			final int length = rowHeights.length;
			out.writeInt(length);
			for (int i = 0; i < length; i++) {
				out.writeInt(rowHeights[i]);
			}
		} else {
			out.writeBoolean(false);
		}
		out.writeInt(starIndex);
		out.writeInt(cachedWidth);
	}

}
