/*
 * Runs every CanvasListener screen on one shared full-screen Canvas, created on first use, while
 * other Displayables are handed straight to the Display. show switches the current listener: it
 * calls showNotify and sizeChanged on the new one and hideNotify on the old one. It sets the
 * canvas on the display only if the canvas is not already shown. Paint, key, visibility and size
 * callbacks are forwarded to the current listener, and the last size seen is kept and replayed to
 * screens shown later.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class MainCanvas2 extends Canvas {
    public static MainCanvas2 instance;
    protected CanvasListener currentScreen;
    protected Displayable currentDisplayable;

    /**
     * Zero until the first sizeChanged; until then the getters fall back to getWidth and
     * getHeight.
     */
    private int lastWidth;
    private int lastHeight;

    private MainCanvas2() {
        super.setFullScreenMode(true);
    }

    protected void hideNotify() {
        if (currentScreen != null)
            currentScreen.hideNotify();
    }

    /**
     * Full-screen mode is set again each time the canvas becomes visible. The cached size is
     * replayed because the screen may have been switched in while the canvas was hidden.
     */
    protected void showNotify() {
        setFullScreenMode(true);

        if (currentScreen != null) {
            currentScreen.showNotify();
            if (lastHeight != 0)
                currentScreen.sizeChanged(lastWidth, lastHeight);
        }
    }

    protected void keyPressed(int keyCode) {
        if (currentScreen != null)
            currentScreen.keyPressed(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        if (currentScreen != null)
            currentScreen.keyRepeated(keyCode);
    }

    protected void keyReleased(int keyCode) {
        if (currentScreen != null)
            currentScreen.keyReleased(keyCode);
    }

    protected void sizeChanged(int width, int height) {
        lastHeight = height;
        lastWidth = width;
        if (currentScreen != null)
            currentScreen.sizeChanged(width, height);
    }

    public static int getScreenHeight() {
        int height = 0;
        if (instance != null) {
            height = instance.lastHeight;
            if (height == 0)
                height = instance.getHeight();
        }
        return height;
    }

    public static int getScreenWidth() {
        int width = 0;
        if (instance != null) {
            width = instance.lastWidth;
            if (width == 0)
                width = instance.getWidth();
        }
        return width;
    }


    protected void paint(Graphics g) {
        if (currentScreen != null)
            currentScreen.paint(g);
    }

    public static void show(Display display, Displayable next) {
        if (next == null) {
            display.setCurrent(null);
            return;
        }

        // Showing the current screen again only repaints it.
        if ((instance != null) && (instance.currentScreen == next)) {
            instance.repaint();
            return;
        }

        // For a screen that is not a canvas listener, the current listener is hidden and forgotten
        // before the display takes next. This is skipped when next is already the current
        // displayable.
        if (!(next instanceof CanvasListener)) {
            if ((instance != null)
                && (instance.currentScreen != null)
                && (instance.currentDisplayable != next)) {
                instance.currentScreen.hideNotify();
                instance.currentScreen = null;
                instance.currentDisplayable = null;
            }
            display.setCurrent(next);
            return;
        }

        CanvasListener previousScreen = null;
        if (instance == null) {
            instance = new MainCanvas2();
        } else {
            previousScreen = instance.currentScreen;
        }
        CanvasListener nextScreen = (CanvasListener) next;

        // An AutoDismissAlert records the screen it is shown over, taken from the canvas or else
        // from the display, unless its return screen is already set.
        if ((next instanceof AutoDismissAlert) && (instance.currentDisplayable != next)) {
            AutoDismissAlert dialog = (AutoDismissAlert) next;
            if (dialog.returnScreen == null) {
                dialog.returnScreen =
                    (instance.currentDisplayable != null) ? instance.currentDisplayable : display.getCurrent();
            }
        }

        // Notifications are sent here only while the canvas is visible; otherwise showNotify
        // arrives later through the canvas's own showNotify.
        if (instance.isShown()) {
            nextScreen.showNotify();
            if (instance.lastHeight != 0)
                nextScreen.sizeChanged(instance.lastWidth, instance.lastHeight);
        }
        instance.currentScreen = nextScreen;
        instance.currentDisplayable = next;

        // The old screen is hidden after the new one is installed, so it is no longer current when
        // its hideNotify runs.
        if (previousScreen != null)
            previousScreen.hideNotify();

        if (!instance.isShown())
            display.setCurrent(instance);
        else
            instance.repaint();
    }

    public static Displayable getCurrent(Display display) {
        if (instance != null) {
            return instance.currentDisplayable;
        } else {
            return display.getCurrent();
        }
    }

    /**
     * Canvas-listener screens are repainted through the shared canvas when it exists; other
     * canvases repaint themselves.
     */
    public static void refresh(Canvas canvas) {
        if (canvas == null)
            return;
        if (!(canvas instanceof CanvasListener)) {
            canvas.repaint();
        } else {
            if (instance != null) {
                try {
                    instance.repaint();
                } catch (NullPointerException e) {
                    // MicroEmulator 2.0.4's EventDispatcher.put races with its own thread when repaint() comes from
                    // another one (a server task's progress): that thread has just taken the paint, which shows it
                }
            } else {
                canvas.repaint();
            }
        }
    }

    public static void refreshRegion(Canvas canvas, int x, int y, int width, int height) {
        if (canvas == null)
            return;
        if (!(canvas instanceof CanvasListener)) {
            canvas.repaint(x, y, width, height);
        } else {
            if (instance != null) {
                instance.repaint(x, y, width, height);
            } else {
                canvas.repaint(x, y, width, height);
            }
        }
    }

    /**
     * While the shared canvas is visible, a screen counts as displayed only if it is the current
     * displayable; otherwise the platform's isShown decides.
     */
    public static boolean isDisplayed(Displayable screen) {
        if (instance != null) {
            if (instance.isShown()) {
                return (screen == instance.currentDisplayable);
            }
        }
        return screen.isShown();
    }

}
