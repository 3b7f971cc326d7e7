package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A listener for a Canvas. This interface contains all callbacks of the Canvas class.
 */
public interface CanvasListener {

	/**
	 * Called on key press
	 */
	public void keyPressed(int cKeyCode);

	/**
	 * Called on key repeated
	 */
	public void keyRepeated(int cKeyCode);

	/**
	 * Called on key released
	 */
	public void keyReleased(int cKeyCode);

	/**
	 * Called on show notify
	 */
	public void showNotify();

	/**
	 * Called on hide notify
	 */
	public void hideNotify();

	/**
	 * Called on size change.
	 */
	public void sizeChanged(int cWidth, int cHeight);

	/**
	 * The canvas callback paint() method of the MIDP Canvas.
	 */
	public void paint(Graphics g);
}
