/*
 * Form item that shows a block of wrapped text. layoutContent splits the text into lines for the
 * given widths and records the block's width and height. paintContent then draws those cached
 * lines one below another, aligned left, centred or right. The font comes from the style, falling
 * back to the platform default.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends FormItem
{
    protected String text;
    protected String[] lines;
    protected int color;
    protected Font font;

    public TextItem(String label, String text)
    {
        this(label, text, 0);
    }
    public TextItem(String label, String text, PropertyBag style)
    {
        this(label, text, 0, style);
    }
    public TextItem(String label, String text, int kind)
    {
        this(label, text, kind, null);
    }
    public TextItem(String label, String text, int kind, PropertyBag style)
    {
        super(label, 0, kind, style);
        this.text = text;
    }
    public String getText()
    {
        return this.text;
    }
    public void setText(String text)
    {
        this.setText(text, null);
    }
    /**
     * A null text also drops the cached lines, so stale lines are never painted for it.
     */
    public void setText(String text, PropertyBag style)
    {
        if (style != null)
            this.setStyle(style);
        this.text = text;
        if (text == null) this.lines = null;
        this.invalidate();
    }
    public Font getFont()
    {
        if (this.font == null)
        {
            if (this.style != null)
                this.font = this.style.font;
            if (this.font == null)
                this.font = Font.getDefaultFont();
        }
        return this.font;
    }
    /**
     * Relies on font and lines having been set by layoutContent. y is first moved down one font
     * height because the anchors 40, 33 and 36 combine BOTTOM with RIGHT, HCENTER and LEFT, so
     * each string sits on its lower edge. Only the first line starts at x; later lines restart at
     * left, matching the shorter first line that layout allows.
     */
    public void paintContent(int x, int y, int left, int right, Graphics renderer)
    {
        if (this.text != null)
        {
            y += this.font.getHeight();
            renderer.setFont(this.font);
            renderer.setColor(this.color);
            int step = getTextHeight() + this.spacing;
            int alignX = 0;
            if (this.centered)
                alignX = left + ((right - left) / 2);
            for (int idx = 0; idx < this.lines.length; idx++)
            {
                String line = this.lines[idx];
                int lineX = x;
                int lineY = y;
                int anchor;
                if (this.rightAligned)
                {
                    lineX = right;
                    anchor = 40;
                }
                else if (this.centered)
                {
                    lineX = alignX;
                    anchor = 33;
                }
                else anchor = 36;
                renderer.drawString(line, lineX, lineY, anchor);
                x = left;
                y += step;
            }
        }
    }

    public int measureText(String word)
    {
        return getFont().stringWidth(word);
    }
    public int getTextHeight()
    {
        return getFont().getHeight();
    }
    /**
     * Height counts spacing only between lines: three lines of a 12-pixel font with spacing 2 give
     * 3*14-2 = 40. Width is that of the widest line.
     */
    protected void layoutContent(int firstLineWidth, int availWidth)
    {
        if ((this.text != null) && (this.font == null))
            this.font = Font.getDefaultFont();
        if (this.text == null)
        {
            this.height = 0;
            this.width = 0;
            this.lines = null;
            return;
        }
        String[] split = StringUtil.wrap(this.text, this.font, firstLineWidth, availWidth);
        int sep = getTextHeight();
        this.height = (split.length * (sep + this.spacing)) - this.spacing;
        int max = 0;
        for (int idx = 0; idx < split.length; idx++)
        {
            int len = measureText(split[idx]);
            if (len > max) max = len;
        }
        this.width = max;
        this.lines = split;
    }
    /**
     * The style must not be null, since its colour is read straight away. The font is replaced
     * even when the style's font is null, and getFont then falls back to the default.
     */
    public void setStyle(PropertyBag style)
    {
        super.setStyle(style);
        this.color = style.getFontColor();
        this.font = style.font;
    }
    protected String getTypeName()
    {
        if (this.appearanceMode == 2)
            return "button";
        if (this.appearanceMode == 1)
            return "a";
        return "p";
    }
}
