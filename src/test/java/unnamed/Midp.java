package unnamed;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Test support: starts MicroEmulator's phone (org.microemu.app.Main, a Swing window, so tests run under xvfb-run)
 * once per test JVM, with its storage in a temporary home folder, and runs a MIDlet in it. Tests reach the MIDP
 * runtime (lcdui, RMS, Connector) through it.
 */
public final class Midp {

	public static MIDlet midlet;

	public static Display display;

	/** The folder the emulated phone keeps its files in (user.home while the tests run). */
	public static File home;

	private Midp() {
	}

	public static synchronized void init() {
		// Only the first call starts the emulator. Later calls from other test classes reuse the
		// same phone.
		if (midlet != null) {
			return;
		}
		try {
			// The temp file only reserves a unique name. It is deleted and recreated as a folder.
			home = File.createTempFile("phone", "");
			home.delete();
			home.mkdirs();
			// Set before the emulator starts, so its record stores go to this folder.
			System.setProperty("user.home", home.getPath());
			System.setProperty("pim.contacts.file", new File(home, "contacts.txt").getPath());
			System.setProperty("sms.outbox.file", new File(home, "outbox.txt").getPath());
			startBluetoothAir();
			// the phone's file system (JSR-75 FileConnection) has one root, e/
			new File(home, ".microemulator/filesystem/e/photos").mkdirs();
			System.setProperty("fileconn.dir.photos", "file:///e/photos/");
			org.microemu.app.Main.main(new String[] { "--usesystemclassloader", "--impl",
					"org.microemu.cldc.file.FileSystem", TestMidlet.class.getName() });
			long end = System.currentTimeMillis() + 60000;
			while (midlet == null && System.currentTimeMillis() < end) {
				// init holds the Midp.class monitor, and wait releases it so that startApp can
				// enter, set midlet and notify. The wait is limited to 60 s.
				Midp.class.wait(200);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (midlet == null) {
			throw new IllegalStateException("MicroEmulator did not start the MIDlet");
		}
	}

	/**
	 * BlueCove's emulated air (EmuServer, RMI) of this test JVM, on a free port of its own, unless the JVM was given
	 * one (bluecove.emu.rmiRegistryPort).
	 */
	private static void startBluetoothAir() throws Exception {
		System.setProperty("bluecove.stack", "emulator");
		// A port given to the JVM is assumed to have a server already listening on it.
		if (System.getProperty("bluecove.emu.rmiRegistryPort") != null) {
			return;
		}
		// Binding port 0 gets a free port number, and the socket is closed so the server can bind
		// to it.
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
		Thread server = new Thread() {
			public void run() {
				try {
					com.intel.bluetooth.emu.EmuServer.main(new String[] { "--port", String.valueOf(port) });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		// Daemon, so the RMI server does not keep the JVM alive after the tests.
		server.setDaemon(true);
		server.start();
		// Waits up to 10 s, 100 tries of 100 ms each, without failing if the server never answers.
		for (int i = 0; i < 100 && !listening(port); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean listening(int port) {
		try {
			new java.net.Socket("localhost", port).close();
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/** Runs r on the emulator's event thread and waits until it has run. */
	public static void callSerially(final Runnable r) {
		final boolean[] ran = new boolean[1];
		display.callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					// Set in finally so the caller stops waiting even when r throws.
					synchronized (ran) {
						ran[0] = true;
						ran.notifyAll();
					}
				}
			}
		});
		synchronized (ran) {
			// Gives up after 10 s and returns normally even if r has not run.
			long end = System.currentTimeMillis() + 10000;
			while (!ran[0] && System.currentTimeMillis() < end) {
				try {
					ran.wait(200);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	public static class TestMidlet extends MIDlet {

		protected void startApp() {
			synchronized (Midp.class) {
				display = Display.getDisplay(this);
				midlet = this;
				Midp.class.notifyAll();
			}
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}
}
