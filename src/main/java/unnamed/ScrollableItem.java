/*
 * Form item that shows either an image or a single line of text; the image wins when both are
 * given. An image wider than the width passed to layoutContent is cut to that width, and the
 * excess is stored in overflow. paintContent then clips to the item and shifts the image by
 * scrollX, which handleKey moves in 10-pixel steps on LEFT and RIGHT game actions. Keys that cause
 * no scrolling go to the superclass.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollableItem extends FormItem {
    private Image icon;
    private String text;
    private int color;
    private Font font;
    private int yOffset;
    /**
     * -1 keeps the measured height; any other value replaces it in layoutContent.
     */
    private int fixedHeight = -1;
    /**
     * Horizontal shift of the image, kept between -overflow and 0 by handleKey.
     */
    private int scrollX;
    /**
     * Image pixels beyond the available width; 0 means no clipping and no scrolling.
     */
    private int overflow;

    public ScrollableItem(String label, Image icon, int flags, String text) {
        this(label, icon, flags, text, 0, null);
    }

    public ScrollableItem(String label, Image icon, int flags, String text,
                          PropertyBag style) {
        this(label, icon, flags, text, 0, style);
    }

    public ScrollableItem(String label, Image icon, int flags, String text,
                          int appearanceMode, PropertyBag style) {
        super(label, flags, appearanceMode, style);
        this.icon = icon;
        this.text = text;
    }

    protected void paintContent(int x, int y, int left, int right, Graphics g) {
        if (icon != null) {
            int savedClipX = 0;
            int savedClipY = 0;
            int savedClipW = 0;
            int savedClipH = 0;

            if (overflow != 0) {
                savedClipX = g.getClipX();
                savedClipY = g.getClipY();
                savedClipW = g.getClipWidth();
                savedClipH = g.getClipHeight();
                // Clips to the item's width while keeping the caller's vertical clip, and the old
                // clip is restored after drawing, so the shifted image can't draw over its
                // neighbours.
                g.clipRect(x, savedClipY, width, savedClipH);
            }

            int drawY = y + yOffset;
            int drawX = x + scrollX;

            if (alignSet) {
                if (centered) {
                    // Centring uses the midpoint between the shifted left edge and right; right
                    // alignment ignores scrollX.
                    g.drawImage(icon, drawX + ((right - drawX) / 2), drawY,
                            Graphics.HCENTER | Graphics.TOP);
                } else if (rightAligned) {
                    g.drawImage(icon, right, drawY, Graphics.RIGHT | Graphics.TOP);
                } else {
                    g.drawImage(icon, drawX, drawY, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                g.drawImage(icon, drawX, drawY, Graphics.LEFT | Graphics.TOP);
            }

            if (overflow != 0) {
                g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            }
        } else if (text != null) {
            g.setColor(color);
            g.setFont(font);
            g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    protected void layoutContent(int firstLineWidth, int maxWidth) {
        overflow = 0;

        if (icon != null) {
            height = icon.getHeight();
            width = icon.getWidth();

            if (width > maxWidth) {
                // Example: a 250-pixel image with maxWidth 176 gives overflow 74 and width 176.
                overflow = width - maxWidth;
                width = maxWidth;
                layout = 3;
            }
        } else if (text != null) {
            // A style with no font leaves this null, so the default font is used both here and
            // when drawing.
            if (font == null) {
                font = Font.getDefaultFont();
            }

            height = font.getHeight();
            width = font.stringWidth(text);
        } else {
            height = 0;
            width = 0;
        }

        if (fixedHeight != -1) {
            height = fixedHeight;
        }
    }

    protected String getTypeName() {
        return "img";
    }

    public void setStyle(PropertyBag style) {
        super.setStyle(style);
        // Text drawing uses the colour and font from the last style set.
        color = style.getFontColor();
        font = style.font;
    }

    protected boolean handleKey(int keyCode, int gameAction) {
        if (overflow != 0) {
            // Number keys 6 and 4 are excluded even when they map to RIGHT and LEFT, so they still
            // reach the superclass.
            if (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
                if (scrollX + overflow > 0) {
                    // Continuing the example, RIGHT steps scrollX through 0, -10 and on to -70,
                    // then clamps -80 to -74. A further RIGHT finds scrollX + overflow = 0 and
                    // passes the key on.
                    int newScrollX = scrollX - 10;

                    if (newScrollX + overflow < 0) {
                        newScrollX = -overflow;
                    }

                    scrollX = newScrollX;
                    return true;
                }
            } else if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
                // LEFT undoes the shift in 10-pixel steps and clamps at 0.
                if (scrollX < 0) {
                    int newScrollX = scrollX + 10;

                    if (newScrollX > 0) {
                        newScrollX = 0;
                    }

                    scrollX = newScrollX;
                    return true;
                }
            }
        }

        // Also reached when scrolling is already at its limit.
        return super.handleKey(keyCode, gameAction);
    }
}
