/*
 * Vertical scroll indicator: computeScroll works out the thumb's offset and length from the
 * visible and total amounts, and painting draws just that filled rectangle, skipped when
 * everything fits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollBar extends FormItem {

	// default values of scroll bar width and color
	protected int barColor;
	protected int barWidth = 2;
	protected boolean enabled = true;

	protected int barOffset;
	protected int barHeight;
	protected int trackLength;
	private boolean scrollable;
	protected boolean dirty;
	private int visibleAmount;
	private int totalAmount;
	private int lastTrackLength;

	public ScrollBar() {
	}

	public ScrollBar(PropertyBag properties) {
		setStyle(properties);
	}

	public int computeScroll(int maxWidth, int visibleAmount, int totalAmount,
			int scrollPosition, int j, int k, int l, int m)
	{
		this.totalAmount=totalAmount;
		this.visibleAmount=visibleAmount;

		// When the content fits, the bar is not scrollable, paint draws nothing and the reported
		// height is 0.
		if(visibleAmount >= totalAmount)
		{
			scrollable=false;
			return 0;
		}
		int oldy=barOffset;
		int oldHeight=barHeight;
		scrollable=true;
		trackLength=visibleAmount;
		// With visibleAmount 100, totalAmount 400 and scrollPosition -200, the offset is
		// 200*100/400 = 50 and the height 100*100/400 = 25, in integer arithmetic.
		barOffset=-scrollPosition*visibleAmount/totalAmount;
		barHeight=visibleAmount*visibleAmount/totalAmount;

		// Layout is redone only when it is invalid or the track length changed since the last
		// call.
		if(!layoutValid || trackLength!=lastTrackLength)
			setSize(maxWidth, maxWidth);//use only maxWidth to find width and height
		lastTrackLength=trackLength;
		return contentHeight;
	}

	public void onUpdate() {
	}

	protected void layoutContent(int firstLineWidth, int availWidth) {

		width=barWidth;
		height = trackLength
				- (paddingTop + paddingBottom + paddingLeft + paddingRight + ((borderWidth) << 1));
	}

	protected void paintContent(int x, int y, int left, int right, Graphics g) {
		g.setColor(barColor);
		g.fillRect(x, y + barOffset, this.barWidth, barHeight);
	}

	protected String getTypeName() {
		return "scrollbar";
	}

	public void setStyle(PropertyBag properties) {
		super.setStyle(properties);
		// Keys 119 and 120 override width and colour only when present; otherwise the defaults
		// stay.
		Integer integer = properties.getInteger(119);
		if(integer != null)
			barWidth = integer.intValue();
		integer = properties.getInteger(120);
		if(integer != null)
			barColor = integer.intValue();
	}

	public void paint(int x, int y, int width, int height, Graphics g) {
		if(!scrollable)
			return;
		super.paint(x, y, width, height, g);

	}

}
