package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.LocalDevice;

import org.junit.Test;

/**
 * The Bluetooth message layer, and a chat between two phones on BlueCove's emulated stack.
 */
public class BluetoothTest {
	static final String CHAT = "d3643ad2fe2011db8be00018f3b3887c";
	static final String PROFILES = "dece1949f9ee416faca857345dd6ab0e";

	// the bytes a phone sends for a message: header, body, then the attachments' bytes
	private static byte[] wire(DataRecord message, int attachmentBytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(message.encode());
		byte[] body = message.encodeBody();
		if (body != null)
			out.write(body);
		out.write(new byte[attachmentBytes]);
		return out.toByteArray();
	}

	private static DataRecord rebuild(byte[] bytes) throws Exception {
		MessageWriter writer = new MessageWriter();
		writer.write(bytes, 0, bytes.length);
		return writer.getMessage();
	}

	@Test
	public void everyMessageKindKeepsItsFields() throws Exception {
		ChatMessage text = (ChatMessage) rebuild(wire(new ChatMessage("Hello \u00e9t\u00e9"), 0));
		assertEquals("Hello \u00e9t\u00e9", text.getText());

		ChatRequestMessage request = (ChatRequestMessage) rebuild(wire(new ChatRequestMessage("Ann", "EmuDevice0", 123456), 0));
		assertEquals("Ann", request.getName());
		assertEquals(123456, request.getUserId());

		assertTrue(rebuild(wire(new OKMessage(), 0)) instanceof OKMessage);
		assertTrue(rebuild(wire(new ChatCloseMessage(), 0)) instanceof ChatCloseMessage);

		// a 32-bit sender id above 0xFFFF in each half, and one file of 300 bytes
		ProfileMessage sent = new ProfileMessage(new byte[] { 2, 7, 1 }, 0x8001F0F0);
		sent.addAttachment(new Attachment("/photos/me.png", 300));
		byte[] bytes = wire(sent, 300);
		assertEquals(bytes.length, sent.getVersion());
		ProfileMessage profiles = (ProfileMessage) rebuild(bytes);
		assertEquals(0x8001F0F0, profiles.getSenderId());
		assertEquals(3, profiles.encodeBody().length);
		assertEquals(7, profiles.encodeBody()[1]);
		assertEquals(1, profiles.getAttachmentCount());
		assertEquals("me.png", profiles.getAttachment(0).getName());
		assertEquals(300, profiles.getAttachment(0).getSize());
	}

	@Test(expected = VersionException.class)
	public void aMessageOfAnotherVersionIsRefused() throws Exception {
		byte[] bytes = wire(new OKMessage(), 0);
		bytes[1] = 2;
		rebuild(bytes);
	}

	// a link of the registry test: closing it unregisters it, as BluetoothDeviceConnection does
	static class Link extends Channel {
		boolean closed;

		Link(DeviceBase device) {
			super(device, false);
		}

		public String getKey() {
			return CHAT;
		}

		public boolean isReady() {
			return false;
		}

		public void handleInput(InputStream input) {
		}

		public boolean handleOutput(OutputStream output) {
			return false;
		}

		protected void doClose() {
			closed = true;
			SessionRegistry.unregister(this);
		}
	}

	static class Peer2 extends DeviceBase {
		private final String address;
		private final boolean localGreater;

		Peer2(String address, boolean localGreater) {
			this.address = address;
			this.localGreater = localGreater;
			maxConnections = 7;
		}

		public String getAddress() {
			return address;
		}

		public boolean isLocalAddressGreater() {
			return localGreater;
		}

		public Channel openConnection(String s) {
			return null;
		}

		public void closeConnection(String s) {
		}

		public Channel getConnection(String s) {
			return null;
		}

		public void setServiceUrl(String s, String url) {
		}

		public String getServiceUrl(String s) {
			return null;
		}

		public String getFriendlyName2() {
			return address;
		}

		public boolean hasServiceUrl(String s) {
			return false;
		}

		public boolean equals(Object other) {
			return other == this;
		}
	}

	@Test
	public void whenTwoPhonesConnectAtOnceTheHigherAddressKeepsItsLink() throws Exception {
		// the peer's address is higher: its link (our incoming one) stays, ours is closed
		Peer2 higher = new Peer2("0B10000000F1", false);
		Link ours = new Link(higher);
		Link theirs = new Link(higher);
		assertFalse(SessionRegistry.register(ours, true));
		assertFalse(SessionRegistry.register(theirs, false));
		assertTrue(ours.closed);
		assertTrue(SessionRegistry.register(new Link(higher), true));

		// ours is higher: the peer's link is refused, and dropping it leaves ours registered
		Peer2 lower = new Peer2("0B10000000F2", true);
		Link mine = new Link(lower);
		Link refused = new Link(lower);
		assertFalse(SessionRegistry.register(mine, true));
		assertTrue(SessionRegistry.register(refused, false));
		SessionRegistry.unregister(refused);
		assertTrue(SessionRegistry.register(new Link(lower), false));
		assertFalse(mine.closed);

		SessionRegistry.unregister(theirs);
		SessionRegistry.unregister(mine);
	}

	/**
	 * This JVM is the phone that is asked (Controller opens the ChatForm and answers OK); a
	 * second JVM (Initiator) finds it, asks for a chat, says a line and leaves, as
	 * SyncWorker2 does for ChatForm. Both use the emulated air of this test JVM (Midp.init()).
	 */
	@Test(timeout = 180000)
	public void twoPhonesChat() throws Exception {
		Midp.init();
		AppContext2.instance = null;
		AppContext2 app = AppContext2.getInstance();
		app.setDisplay(Midp.display);
		app.screens = new DisplayStack(Midp.display);
		// a Controller left by an earlier test may listen on a chat service that test stopped
		ChatManager.getInstance().sendMessage(Controller.getInstance());

		BlockingQueue<String> peerLines = new LinkedBlockingQueue<String>();
		Process peer = startJvm(peerLines, Initiator.class, LocalDevice.getLocalDevice().getBluetoothAddress());
		try {
			awaitLine(peerLines, "OK", 90);
			ChatForm form = (ChatForm) app.screens.getScreen((byte) 8);
			assertSame(form, MainCanvas2.getCurrent(Midp.display));
			assertEquals("Chat with Ann", form.getTitle());
			assertTrue(form.isChatActive());

			awaitLine(peerLines, "SENT", 20);
			TextItem lastLine = (TextItem) form.content.getItem(1);
			for (int i = 0; i < 50 && !"Ann:hello".equals(lastLine.getText()); i++)
				Thread.sleep(100);
			assertEquals("Ann:hello", lastLine.getText());

			peer.getOutputStream().write("CLOSE\n".getBytes());
			peer.getOutputStream().flush();
			awaitLine(peerLines, "CLOSED", 30);
			Object shown = null;
			for (int i = 0; i < 50 && !((shown = MainCanvas2.getCurrent(Midp.display)) instanceof Alert); i++)
				Thread.sleep(100);
			assertEquals("Chat ended.", ((Alert) shown).getTitle());
			assertTrue(peer.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, peer.exitValue());
		} finally {
			peer.destroy();
		}
	}

	private static boolean listening(int port) {
		try {
			new Socket("localhost", port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// another phone (or the air): a JVM running the given main class (JVM options first in args)
	private static Process startJvm(final BlockingQueue<String> lines, Class<?> main, String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("-Dbluecove.stack=emulator");
		command.add("-Dbluecove.emu.rmiRegistryPort=" + System.getProperty("bluecove.emu.rmiRegistryPort", "8090"));
		int i = 0;
		for (; i < args.length && args[i].startsWith("-D"); i++)
			command.add(args[i]);
		command.add(main.getName());
		for (; i < args.length; i++)
			command.add(args[i]);
		final Process phone = new ProcessBuilder(command).redirectErrorStream(true).start();
		new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream()));
					for (String line; (line = in.readLine()) != null;)
						lines.add(line);
				} catch (IOException e) {
				}
			}
		}.start();
		return phone;
	}

	private static String awaitLine(BlockingQueue<String> lines, String prefix, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		StringBuilder seen = new StringBuilder();
		while (System.currentTimeMillis() < end) {
			String line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (line == null)
				break;
			if (line.startsWith(prefix))
				return line;
			seen.append(line).append('\n');
		}
		fail("the other phone never said " + prefix + "; it said:\n" + seen);
		return null;
	}

	/**
	 * Two phones met (one more JVM each, with its own record stores, on an air of their own):
	 * the one with the higher address opens the profile service and each gets the other's
	 * profile (SyncWorker).
	 */
	@Test(timeout = 180000)
	public void twoPhonesSwapProfiles() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int airPort = free.getLocalPort();
		free.close();
		String port = "-Dbluecove.emu.rmiRegistryPort=" + airPort;
		BlockingQueue<String> air = new LinkedBlockingQueue<String>();
		Process emuServer = startJvm(air, com.intel.bluetooth.emu.EmuServer.class, "--port", String.valueOf(airPort));
		BlockingQueue<String> bea = new LinkedBlockingQueue<String>();
		BlockingQueue<String> ann = new LinkedBlockingQueue<String>();
		Process answering = null;
		Process asking = null;
		try {
			for (int i = 0; i < 100 && !listening(airPort); i++)
				Thread.sleep(100);
			answering = startJvm(bea, ProfilePhone.class, port, "7", "Bea", "9");
			String address = awaitLine(bea, "READY", 60).substring(6);
			asking = startJvm(ann, ProfilePhone.class, port, "9", "Ann", "7", address);
			assertEquals("RECEIVED 2 from 7: Bea", awaitLine(ann, "RECEIVED", 120));
			assertEquals("RECEIVED 1 from 9: Ann", awaitLine(bea, "RECEIVED", 20));
			awaitLine(ann, "DONE", 20);
			awaitLine(bea, "DONE", 30);
		} finally {
			if (answering != null)
				answering.destroy();
			if (asking != null)
				asking.destroy();
			emuServer.destroy();
		}
	}

	/**
	 * A phone for the profile test (args: account id, profile name, the other phone's account
	 * id[, address to visit]): answers on the profile service as AlertDispatcher does, or
	 * visits the given phone. It prints what the other phone sends, read back as
	 * AlertDispatcher does (phones of other tests on the same air are left out).
	 */
	public static class ProfilePhone implements SyncListener, ConnectionListener, ScreenListener {
		private final String target;
		private final int peer;
		private final ProfileStore store;
		private boolean received;

		ProfilePhone(String[] args) {
			peer = Integer.parseInt(args[2]);
			target = args.length > 3 ? args[3] : null;
			store = ProfileStore.getInstance();
			store.open();
			store.getPleexIdStore().setRecordId(Integer.parseInt(args[0]));
			Callback mine = new Callback(101); // a "Meet" profile of src/main/resources/profiles.bin
			mine.addValue(args[1]);
			mine.addValue("2");
			mine.addValue("1");
			mine.addValue("2");
			mine.addValue("0");
			mine.addValue("0");
			store.addProfile(mine);
		}

		public static void main(String[] args) throws Exception {
			Midp.init();
			ProfilePhone me = new ProfilePhone(args);
			SyncWorker.addListener(me);
			if (me.target == null) {
				ConnectionManager.getInstance().sendMessage(me);
				System.out.println("READY " + LocalDevice.getLocalDevice().getBluetoothAddress());
			} else {
				MessageSender.getInstance().send(me, PROFILES);
			}
			Thread.sleep(150000);
			System.exit(1);
		}

		// the peer opened the profile service
		public void onRefused(DeviceBase device, String serviceId) {
			if (!SyncWorker.submit(new RetryPolicy(device), device.getConnection(serviceId)))
				System.out.println("REFUSED");
		}

		public void onConnected(DeviceBase device, String serviceId) {
		}

		public void onSelect(DeviceBase device, String uuid) {
			if (device.getAddress().equals(target))
				SyncWorker.enqueue(new RetryPolicy(device));
		}

		public void onStart() {
		}

		public void onStop() {
		}

		public void onItemAdded(RetryPolicy policy) {
		}

		public void onMessageReceived(RetryPolicy policy, ProfileMessage message, int messageType, int folder) {
			if (folder != peer)
				return;
			received = true;
			StringBuilder names = new StringBuilder();
			try {
				store.stampOwner(folder);
				Vector<?> got = store.deserialize(message.encodeBody(), folder)[0];
				for (int i = 0; i < got.size(); i++)
					names.append(i > 0 ? "," : "").append(((Callback) got.elementAt(i)).getFirstValue());
			} catch (IOException e) {
				names.append(e);
			}
			System.out.println("RECEIVED " + messageType + " from " + folder + ": " + names);
		}

		public void onItemRemoved(RetryPolicy policy) {
			if (!received)
				return;
			System.out.println("DONE");
			System.exit(0);
		}
	}

	/**
	 * The asking phone (args[0]: the address of the phone to chat with): discovers it with
	 * both app services registered, opens the chat service, sends the request, then a line
	 * once the OK is in, and on "CLOSE" from stdin leaves with a ChatCloseMessage.
	 */
	public static class Initiator implements ScreenListener, ChannelListener {
		private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		private final String target;

		Initiator(String target) {
			this.target = target;
		}

		public static void main(String[] args) throws Exception {
			Initiator me = new Initiator(args[0]);
			try {
				me.chat();
				System.exit(0);
			} catch (Throwable e) {
				System.out.println("FAILED " + e);
				System.exit(1);
			}
		}

		private void chat() throws Exception {
			MessageSender.getInstance().send(this, PROFILES);
			MessageSender.getInstance().send(this, CHAT);
			Object found = events.poll(80, TimeUnit.SECONDS);
			if (!(found instanceof DeviceBase))
				throw new IllegalStateException("not found: " + found);
			BluetoothScanner.getInstance().suspend();
			Channel chat = ((DeviceBase) found).openConnection(CHAT);
			chat.addListener(this);
			chat.send(new ChatRequestMessage("Ann", "Ann's phone", 70001));
			expect(OKMessage.class, "OK");
			chat.send(new ChatMessage("hello"));
			expect(ChatMessage.class, "SENT");
			new BufferedReader(new InputStreamReader(System.in)).readLine();
			chat.send(new ChatCloseMessage());
			expect(ChatCloseMessage.class, null);
			chat.close();
			System.out.println("CLOSED");
		}

		// waits for a message of that kind (received, or sent: the sent ones come back too)
		private void expect(Class<?> kind, String say) throws InterruptedException {
			Object event;
			do {
				event = events.poll(30, TimeUnit.SECONDS);
				if (event == null || event instanceof Throwable)
					throw new IllegalStateException("expected " + kind.getName() + ", got " + event);
			} while (!kind.isInstance(event));
			if (say != null)
				System.out.println(say);
		}

		public void onStart() {
		}

		public void onSelect(DeviceBase device, String uuid) {
			if (device.getAddress().equals(target) && CHAT.equals(uuid))
				events.add(device);
		}

		public void onStop() {
		}

		public boolean handleMessage(Channel channel, DataRecord message) {
			events.add(message);
			return true;
		}

		// sent
		public void onCloseMessage(Channel channel, DataRecord message) {
			events.add(message);
		}

		public void onSendFailed(Channel channel, DataRecord message, Exception error) {
			events.add(error);
		}

		public void onReceiveFailed(Channel channel, Throwable error) {
			events.add(error);
		}
	}
}
