package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * An item showing a sprite that steps to its next frame each time the frame interval has passed,
 * for as long as its form is shown.
 */
public class SpriteAnimation extends FormItem {

	private final Sprite sprite;
	private final long interval;
	private final boolean repeat;
	private long lastFrameTime;
	private Timer timer;

	/**
	 * @param label        the label, or null
	 * @param sprite       the animated sprite
	 * @param interval     the time between two frames in milliseconds
	 * @param defaultFrame the frame shown first
	 * @param repeat       true to start again after the last frame, false to stop there
	 */
	public SpriteAnimation(String label, Sprite sprite, long interval, int defaultFrame, boolean repeat) {
		super(label, 3, 0, null);
		this.sprite = sprite;
		this.interval = interval;
		this.repeat = repeat;
		if (defaultFrame < sprite.getFrameSequenceLength()) {
			sprite.setFrame(defaultFrame);
		}
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Steps to the next frame if the interval has passed; true if the frame changed.
	 */
	public boolean advance() {
		long now = System.currentTimeMillis();
		if (now - lastFrameTime < interval) {
			return false;
		}
		int frame = sprite.getFrame();
		if (!repeat && frame == sprite.getFrameSequenceLength() - 1) {
			return false;
		}
		lastFrameTime = now;
		sprite.nextFrame();
		return true;
	}

	protected void layoutContent(int firstLineWidth, int availWidth) {
		width = sprite.getWidth();
		height = sprite.getHeight();
	}

	protected void paintContent(int x, int y, int left, int right, Graphics g) {
		sprite.setPosition(x, y);
		sprite.paint(g);
		if (timer == null) {
			startTimer();
		}
	}

	/**
	 * Repaints the form each time a frame is due, until the form is hidden.
	 */
	private synchronized void startTimer() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (advance()) {
					repaint();
				}
			}
		}, interval, interval);
	}

	protected synchronized void onHide() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onHide();
	}

	protected String getTypeName() {
		return "sprite";
	}
}
