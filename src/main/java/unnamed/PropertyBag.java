package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A style: box sizes, layout, font and colour, background and border of an item, and further
 * attributes kept under numeric keys (1 focused style, 3 label style, 4 columns, 5 column widths,
 * 106 column span, 119/120 scroll bar width and colour).
 */
public class PropertyBag {

	/** the value of the attributes that are switched off */
	public static final Boolean FALSE_VALUE = new Boolean(false);

	/** the name of the style in the style sheet */
	public String label;

	public final int marginLeft;
	public final int marginRight;
	public final int marginTop;
	public final int marginBottom;
	public final int paddingLeft;
	public final int paddingRight;
	public final int paddingTop;
	public final int paddingBottom;
	/** the vertical gap between lines and rows */
	public final int vSpacing;
	/** the horizontal gap between columns */
	public final int hSpacing;
	/** the layout flags: 1 left, 2 right, 3 centre, 0x800 expand to the available width */
	public final int layout;
	public final Font font;
	public final Component background;
	public final Element border;

	private final int fontColor;
	private final ColorValue fontColorObj;
	private final short[] attrKeys;
	private final Object[] attrValues;

	public PropertyBag(int marginLeft, int marginRight, int marginTop, int marginBottom,
			int paddingLeft, int paddingRight, int paddingTop, int paddingBottom,
			int vSpacing, int hSpacing, int layout,
			int fontColor, ColorValue fontColorObj, Font font,
			Component background, Element border, short[] attrKeys, Object[] attrValues) {
		this.marginLeft = marginLeft;
		this.marginRight = marginRight;
		this.marginTop = marginTop;
		this.marginBottom = marginBottom;
		this.paddingLeft = paddingLeft;
		this.paddingRight = paddingRight;
		this.paddingTop = paddingTop;
		this.paddingBottom = paddingBottom;
		this.vSpacing = vSpacing;
		this.hSpacing = hSpacing;
		this.layout = layout;
		this.fontColor = fontColor;
		this.fontColorObj = fontColorObj;
		this.font = font;
		this.background = background;
		this.border = border;
		// The arrays are kept as given, not copied. attrValues must be at least as long as
		// attrKeys, pair for pair.
		this.attrKeys = attrKeys;
		this.attrValues = attrValues;
	}

	/**
	 * Returns the font colour.
	 */
	public int getFontColor() {
		// A colour object, when set, takes precedence over the plain fontColor, which is used only
		// when it is null.
		if (fontColorObj != null) {
			return fontColorObj.getColor();
		}
		return fontColor;
	}

	/**
	 * Returns the attribute stored under the key, or null.
	 */
	public Object getValue(int key) {
		// A style without attributes answers null for every key.
		if (attrKeys == null) {
			return null;
		}
		// Linear search; with duplicate keys the first pair wins.
		for (int i = 0; i < attrKeys.length; i++) {
			if (attrKeys[i] == key) {
				return attrValues[i];
			}
		}
		return null;
	}

	/**
	 * Returns the attribute stored under the key as an Integer; a colour gives its RGB value.
	 */
	public Integer getInteger(int key) {
		Object value = getValue(key);
		// A colour is checked before Integer. Any other type gives null, not a ClassCastException.
		if (value instanceof ColorValue) {
			return ((ColorValue) value).asInteger();
		}
		if (value instanceof Integer) {
			return (Integer) value;
		}
		return null;
	}

	public String getString(int key) {
		Object value = getValue(key);
		// Values of any other type, and absent keys, give null.
		if (value instanceof String) {
			return (String) value;
		}
		return null;
	}

	/**
	 * Releases what the style keeps loaded: the image of an image background is read again when next painted.
	 */
	public void releaseImage() {
		// Only image backgrounds hold anything to release; other backgrounds are left as they are.
		if (background instanceof AlignedImage) {
			((AlignedImage) background).releaseImage();
		}
	}
}
