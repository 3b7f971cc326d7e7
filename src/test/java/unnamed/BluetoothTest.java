package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The Bluetooth message layer, and two phones meeting on BlueCove's emulated air: profiles swapped, a chat.
 */
public class BluetoothTest {
	static final String CHAT = "d3643ad2fe2011db8be00018f3b3887c";
	static final String PROFILES = "dece1949f9ee416faca857345dd6ab0e";

	// the bytes a phone sends for a message: header, body, then the attachments' bytes
	private static byte[] wire(DataRecord message, int attachmentBytes) throws IOException {
		// Header, then body when there is one, then the attachments' bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(message.encode());
		byte[] body = message.encodeBody();
		if (body != null)
			out.write(body);
		// Zeros take the files' place; their count must equal the sizes declared, 300 here.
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
		// The total length counts header, body and attachment bytes alike.
		assertEquals(bytes.length, sent.getTotalLength());
		ProfileMessage profiles = (ProfileMessage) rebuild(bytes);
		assertEquals(0x8001F0F0, profiles.getSenderId());
		assertEquals(3, profiles.encodeBody().length);
		assertEquals(7, profiles.encodeBody()[1]);
		assertEquals(1, profiles.getAttachmentCount());
		// Only the last part of the path is kept: "/photos/me.png" gives "me.png".
		assertEquals("me.png", profiles.getAttachment(0).getName());
		assertEquals(300, profiles.getAttachment(0).getSize());
	}

	@Test(expected = VersionException.class)
	public void aMessageOfAnotherVersionIsRefused() throws Exception {
		byte[] bytes = wire(new OKMessage(), 0);
		// Byte 1 is the version: 1 is read, 2 refused.
		bytes[1] = 2;
		rebuild(bytes);
	}

	public static class Made {
		static int made;

		public Made() {
			made++;
		}
	}

	@Test
	public void aClassThatIsNoMessageIsNotMade() throws Exception {
		byte[] name = Made.class.getName().getBytes();
		byte[] bytes = new byte[10 + name.length];
		// Hand-built header: version 1 in byte 1, total length in byte 3, name length in byte 9,
		// class name from byte 10. Lengths are single bytes, so the whole must stay under 256;
		// here it is 10 + 26.
		bytes[1] = 1;
		bytes[3] = (byte) bytes.length;
		bytes[9] = (byte) name.length;
		System.arraycopy(name, 0, bytes, 10, name.length);
		try {
			rebuild(bytes);
			fail();
		} catch (RecoverableIOException e) {
		}
		// The class is refused before it is made, so its constructor never ran.
		assertEquals(0, Made.made);
	}

	/** Empty files among a message's attachments, and an entry without a name, leave the others in step. */
	@Test
	public void emptyAndUnnamedAttachments() throws Exception {
		Midp.init();
		File photos = new File(Midp.home, ".microemulator/filesystem/e/photos");
		new FileOutputStream(new File(photos, "empty.txt")).close();
		FileOutputStream file = new FileOutputStream(new File(photos, "abc.txt"));
		file.write("abc".getBytes());
		file.close();
		ProfileMessage sent = new ProfileMessage(new byte[] { 0 }, 1);
		sent.addAttachment(new Attachment("e/photos/empty.txt", 0));
		sent.addAttachment(new Attachment("e/photos/abc.txt", 3));
		sent.addAttachment(new Attachment("e/photos/empty.txt", 0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = sent.newInputStream();
		// Read byte by byte: the empty files give no bytes, yet the stream must go on to the next
		// file.
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		assertEquals(sent.getTotalLength(), out.size());
		// The last three bytes are "abc", as the empty file after it adds none.
		assertEquals("abc", new String(out.toByteArray(), out.size() - 3, 3));
		assertEquals(3, rebuild(out.toByteArray()).getAttachmentCount());

		ProfileMessage unnamed = new ProfileMessage(new byte[] { 0 }, 1);
		unnamed.addAttachment(new Attachment("", 2));
		unnamed.addAttachment(new Attachment("b.txt", 1));
		// The unnamed entry's 2 bytes are still skipped, so "b.txt" keeps its name at index 1.
		DataRecord got = rebuild(wire(unnamed, 3));
		assertEquals(2, got.getAttachmentCount());
		assertEquals("b.txt", got.getAttachment(1).getName());
	}

	@Test
	public void lowercaseHexAndFullRandomNumbers() {
		// Hex digits are read in either case.
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xbf }, ByteUtil.hexToBytes("0abf"));
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xbf }, ByteUtil.hexToBytes("0ABF"));
		assertTrue(new CryptoRandom().nextLong() != 0);
	}

	private static byte[] packet(int port, int number, int control, String data) {
		// 13-byte header: port in byte 5, data length in byte 7, packet number in byte 11, control
		// in byte 12, then the data. Each fits in one byte only.
		byte[] packet = new byte[13 + data.length()];
		byte[] head = { -70, -83, -2, -19, 0, (byte) port, 0, (byte) data.length(), 0, 0, 0, (byte) number, (byte) control };
		System.arraycopy(head, 0, packet, 0, 13);
		System.arraycopy(data.getBytes(), 0, packet, 13, data.length());
		return packet;
	}

	@Test
	public void aPacketForAnotherPortIsSkipped() throws Exception {
		Midp.init(); // BlueCove's emulated stack
		final Vector<byte[]> air = new Vector<byte[]>();
		// Only port 0's data reaches the output, "ab" then "cd". The port-5 packet is skipped,
		// though it has the number 1 as well.
		air.add(packet(0, 0, 1, "ab"));
		air.add(packet(5, 1, 0, "XX"));
		air.add(packet(0, 1, 0, "cd"));
		air.add(packet(0, 2, 4, ""));
		BluetoothDeviceConnection link = new BluetoothDeviceConnection(null, CHAT, true) {
			protected void onAttach() {
			}
		};
		link.attachChannel(new L2CAPConnection() {
			public int getTransmitMTU() {
				// Room for the 13-byte header plus the data.
				return 672;
			}

			public int getReceiveMTU() {
				return 672;
			}

			public void send(byte[] data) {
			}

			public int receive(byte[] buffer) {
				byte[] packet = air.remove(0);
				System.arraycopy(packet, 0, buffer, 0, packet.length);
				return packet.length;
			}

			public boolean ready() {
				// receive is only called while this holds; remove(0) would throw on an empty list.
				return !air.isEmpty();
			}

			public void close() {
			}
		});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(link.handleOutput(out));
		assertEquals("abcd", out.toString());
	}

	@Test(timeout = 20000)
	public void aSenderThatWaitsReturnsOnceItsMessageIsOut() throws Exception {
		final CountDownLatch writing = new CountDownLatch(1), written = new CountDownLatch(1);
		final MessageDispatcher dispatcher = new MessageDispatcher(new Link(new Peer2("0B10000000F4", false)) {
			public void handleInput(InputStream input) {
				// Holds the dispatcher inside handleInput until the test lets it go, so the first
				// message cannot be out yet.
				writing.countDown();
				try {
					written.await();
				} catch (InterruptedException e) {
				}
			}
		});
		dispatcher.start();
		Thread sender = new Thread() {
			public void run() {
				try {
					// Flag 2: send waits until the message is out.
					dispatcher.send(new OKMessage(), (short) 2);
				} catch (IOException e) {
				}
			}
		};
		sender.start();
		writing.await();
		// Flag 0 returns at once, even while the dispatcher is held.
		dispatcher.send(new ChatMessage("next"), (short) 0);
		sender.join(500);
		// Still waiting after 500 ms; once released, it must return within 5 s.
		assertTrue(sender.isAlive());
		written.countDown();
		sender.join(5000);
		assertFalse(sender.isAlive());
		dispatcher.shutdown();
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
			// Seven links at most.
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

		public String getFriendlyName() {
			return address;
		}

		public boolean hasServiceUrl(String s) {
			return false;
		}

		public boolean equals(Object other) {
			// Identity: two Peer2 objects with one address are still different devices.
			return other == this;
		}
	}

	@Test
	public void whenTwoPhonesConnectAtOnceTheHigherAddressKeepsItsLink() throws Exception {
		// the peer's address is higher: its link (our incoming one) stays, ours is closed
		Peer2 higher = new Peer2("0B10000000F1", false);
		Link ours = new Link(higher);
		Link theirs = new Link(higher);
		// The second argument is true for our own outgoing link. register returns true when the
		// link is refused.
		assertFalse(SessionRegistry.register(ours, true));
		assertFalse(SessionRegistry.register(theirs, false));
		assertTrue(ours.closed);
		// Theirs stands, so a new outgoing link to that peer is refused.
		assertTrue(SessionRegistry.register(new Link(higher), true));

		// ours is higher: the peer's link is refused, and dropping it leaves ours registered
		Peer2 lower = new Peer2("0B10000000F2", true);
		Link mine = new Link(lower);
		Link refused = new Link(lower);
		assertFalse(SessionRegistry.register(mine, true));
		assertTrue(SessionRegistry.register(refused, false));
		// Dropping a refused link must not remove ours from the registry.
		SessionRegistry.unregister(refused);
		assertTrue(SessionRegistry.register(new Link(lower), false));
		assertFalse(mine.closed);

		// The registry is static, so these links are removed before the next case.
		SessionRegistry.unregister(theirs);
		SessionRegistry.unregister(mine);

		// a link still connecting, replaced by the peer's: it is no longer counted
		Field count = SessionRegistry.class.getDeclaredField("count");
		count.setAccessible(true);
		int before = count.getInt(null);
		Peer2 peer = new Peer2("0B10000000F5", false);
		Link connecting = new Link(peer) {
			// Does not unregister itself, so the registry must drop it from the count alone.
			protected void doClose() {
				closed = true;
			}
		};
		assertFalse(SessionRegistry.register(connecting, true));
		Link incoming = new Link(peer);
		assertFalse(SessionRegistry.register(incoming, false));
		assertTrue(connecting.closed);
		SessionRegistry.unregister(incoming);
		assertEquals(before, count.getInt(null));
	}

	// two phones, open as a person opens them: this JVM is Bob's, another JVM (MeetPhone) Ann's
	static final int BOB = 7001, ANN = 7002;
	private static Process ann;
	/**
	 * The other JVM's output, a line at a time.
	 */
	private static final BlockingQueue<String> annSays = new LinkedBlockingQueue<String>();
	private static String annName, bobName, annMet;
	// what Bob's phone showed once Ann's profile was in
	private static Displayable poppedUp;
	private static final MeetPhone bob = new MeetPhone();

	/** A "Meet" profile of src/main/resources/profiles.bin: ID, I am, Looking for, Age, phone and email boxes. */
	static Callback meetProfile(String id, int iAm, int lookingFor) {
		Callback p = new Callback(101);
		// Bob is 1 looking for 2 and Ann 2 looking for 1, so their profiles match.
		String[] values = { id, String.valueOf(iAm), String.valueOf(lookingFor), "2", "0", "0" };
		for (int i = 0; i < values.length; i++)
			p.addValue(values[i]);
		return p;
	}

	/** A registered phone with one profile, started as the MIDlet starts (Bluetooth services, discovery). */
	static void openPhone(int account, String profile, int iAm, int lookingFor) throws Exception {
		StartTest.newPhone();
		StartTest.register(account, "secret", 1);
		ProfileStore store = ProfileStore.getInstance();
		store.open();
		store.addProfile(meetProfile(profile, iAm, lookingFor));
		store.save();
		ProfileStore.reset();
		StartTest.start();
	}

	/** Bob's phone here and Ann's in another JVM, in range of each other; waits until they have met. */
	private static synchronized void twoPhonesMet() throws Exception {
		if (ann == null) {
			SyncWorker.addListener(bob);
			openPhone(BOB, "Bob", 1, 2);
			bobName = LocalDevice.getLocalDevice().getFriendlyName();
			// The same BlueCove registry port puts both JVMs on one emulated air; Bob's name
			// becomes args[0].
			ann = startJvm(annSays, MeetPhone.class, "-Dbluecove.emu.rmiRegistryPort="
					+ System.getProperty("bluecove.emu.rmiRegistryPort"), bobName);
			// "READY " is six characters; the rest is Ann's name.
			annName = awaitLine(annSays, "READY", 60).substring(6);
		}
		if (annMet == null) {
			annMet = awaitLine(annSays, "MET", 90);
			// Up to 200 × 100 ms = 20 s.
			for (int i = 0; i < 200 && !bob.met(1); i++)
				Thread.sleep(100);
			poppedUp = StartTest.current();
			// Exactly one received profile: Ann's.
			assertEquals(1, ProfileStore.getInstance().getTransientProfiles().size());
		}
	}

	@AfterClass
	public static void closePhones() throws Exception {
		if (ann != null) {
			// endPhone runs only when Ann's phone was started.
			ann.destroy();
			StartTest.endPhone();
		}
	}

	/**
	 * Two phones in range swap their profiles by themselves (SyncWorker, AlertDispatcher, ProfileStore): Bob's
	 * matches Ann's, so his phone pops Ann's up read-only, lists her in "Pleexers met" and earns the points; Ann's
	 * phone gets Bob's.
	 */
	@Test(timeout = 180000)
	public void twoPhonesSwapProfiles() throws Exception {
		twoPhonesMet();
		assertEquals("MET Ann,Bob", annMet);
		assertTrue(poppedUp instanceof ProfileForm);
		assertEquals("Ann", ((Callback) StartTest.field(poppedUp, "existingProfile").get(poppedUp)).getFirstValue());
		assertEquals(Boolean.TRUE, StartTest.field(poppedUp, "readOnly").get(poppedUp));
		// 1 for his profile given to Ann, 2 for hers received, 10 for the match
		assertEquals(13, ProfileStore.getInstance().getPleexos().getPendingPleexos());

		final AppContext2 app = AppContext2.getInstance();
		Midp.callSerially(() -> {
			ProfilesMenu menu = (ProfilesMenu) app.screens.getScreen((byte) 28);
			menu.setSelected(1, true);
			menu.commandAction(BaseMenu.SELECT_COMMAND, menu);
		});
		ProfileEditor met = (ProfileEditor) StartTest.current();
		assertEquals("Pleexers met", met.getTitle());
		assertEquals("Ann", met.getLabel(0));

		// a profile saved while in range goes out at once, though Bob's phone (the lower address) did not start
		// the meeting's exchange
		ProfileStore.getInstance().addProfile(meetProfile("Carl", 1, 2)); // saved as ProfileForm saves it
		app.flushConnection();
		AlertDispatcher.getInstance().resendProfiles();
		// Ann waits for two profiles from Bob's phone: Bob's and Carl's.
		say(ann, "MEET 2");
		assertEquals("MET Ann,Bob,Carl", awaitLine(annSays, "MET", 40));
	}

	/**
	 * Ann picks Bob in "Free chat"; Bob's phone (Controller) opens the chat; a line each way; Ann quits and
	 * Bob's phone tells she has left.
	 */
	@Test(timeout = 180000)
	public void twoPhonesChat() throws Exception {
		twoPhonesMet();
		final AppContext2 app = AppContext2.getInstance();
		final ChatForm form = (ChatForm) app.screens.getScreen((byte) 8);
		say(ann, "CHAT");
		awaitLine(annSays, "CHATTING", 100);
		for (int i = 0; i < 50 && StartTest.current() != form; i++)
			Thread.sleep(100);
		assertSame(form, StartTest.current());
		assertEquals("Chat with " + annName, form.getTitle());

		type(form, "hi ann");
		assertEquals("GOT " + bobName + ":hi ann", awaitLine(annSays, "GOT", 20));
		awaitLine(annSays, "SENT", 20);
		// Item 1 shows the last line; item 0 is the input field, as type() uses it.
		TextItem lastLine = (TextItem) form.content.getItem(1);
		for (int i = 0; i < 100 && !lastLine.getText().equals(annName + ":hello bob"); i++)
			Thread.sleep(100);
		assertEquals(annName + ":hello bob", lastLine.getText());

		say(ann, "QUIT");
		awaitLine(annSays, "LEFT", 30);
		for (int i = 0; i < 100 && !(StartTest.current() instanceof Alert); i++)
			Thread.sleep(100);
		Alert shown = StartTest.currentAlert();
		assertEquals("Chat ended.", shown.getTitle());
		assertEquals(annName + " has left the chat.", StartTest.field(shown, "message").get(shown));
	}

	private static void say(Process phone, String line) throws IOException {
		phone.getOutputStream().write((line + "\n").getBytes());
		phone.getOutputStream().flush();
	}

	/** Types the line in the chat's input field and sends it. */
	static void type(final ChatForm form, final String line) {
		Midp.callSerially(() -> {
			try {
				((TextField) form.content.getItem(0)).setText(line);
				StartTest.press(form, "sendCommand");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	// another phone: a JVM running the given main class (JVM options first in args)
	private static Process startJvm(final BlockingQueue<String> lines, Class<?> main, String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		int i = 0;
		// Leading -D options go before the main class, the rest after: ("-Dx=1", "Bob") gives java
		// -cp … -Dx=1 MeetPhone Bob.
		for (; i < args.length && args[i].startsWith("-D"); i++)
			command.add(args[i]);
		command.add(main.getName());
		for (; i < args.length; i++)
			command.add(args[i]);
		// Errors join the output, so they show in a failure's text.
		final Process phone = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is drained as it comes; without this the child could block on a full pipe.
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
			// Waits only for the time left; null means time is up.
			String line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (line == null)
				break;
			if (line.startsWith(prefix))
				return line;
			// Lines before the awaited one are dropped from the queue, kept only for the failure
			// text.
			seen.append(line).append('\n');
		}
		fail("the other phone never said " + prefix + "; it said:\n" + seen);
		// Never reached, since fail throws.
		return null;
	}

	/**
	 * Ann's phone (args[0]: Bob's phone's name), opened with her profile: says READY with its name, MET with the
	 * profiles (its own and those received; again on MEET n, once n are received); on CHAT from stdin picks Bob in "Free chat" (main menu, "Profiles and free chat") and says
	 * CHATTING once Bob's phone accepts, GOT with his line, SENT once it answered; on QUIT leaves (LEFT).
	 */
	public static class MeetPhone implements SyncListener {
		private int exchanges;
		private long lastExchange;

		public synchronized void onExchangeStarted(RetryPolicy policy) {
			// More than one exchange may run at once, as each phone may start one.
			exchanges++;
		}

		public synchronized void onExchangeEnded(RetryPolicy policy) {
			exchanges--;
			lastExchange = System.currentTimeMillis();
		}

		public void onMessageReceived(RetryPolicy policy, ProfileMessage message, int messageType, int folder) {
		}

		// n profiles received, and no exchange for a while (each phone may start one)
		synchronized boolean met(int n) {
			// Two seconds without an exchange count as settled.
			return ProfileStore.getInstance().getTransientProfiles().size() >= n && exchanges == 0
					&& System.currentTimeMillis() - lastExchange > 2000;
		}

		public static void main(String[] args) throws Exception {
			Midp.init();
			MeetPhone me = new MeetPhone();
			SyncWorker.addListener(me);
			openPhone(ANN, "Ann", 2, 1);
			System.out.println("READY " + LocalDevice.getLocalDevice().getFriendlyName());
			me.await(1);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String command; (command = in.readLine()) != null;) {
				// "MEET " is five characters; the rest is n.
				if (command.startsWith("MEET "))
					me.await(Integer.parseInt(command.substring(5)));
				else if (command.equals("CHAT"))
					try {
						chat(args[0], in);
					} catch (Exception e) {
						// Reported as a line, so Bob's side shows it when it fails.
						System.out.println("FAILED " + e);
					}
			}
		}

		// says MET and the phone's profiles and those received once n are in
		void await(int n) throws InterruptedException {
			// Up to 900 × 100 ms = 90 s; MET is said even if the phones have not met, so Bob's
			// side compares the names.
			for (int i = 0; i < 900 && !met(n); i++)
				Thread.sleep(100);
			Vector<String> names = new Vector<String>();
			Vector<?>[] all = { ProfileStore.getInstance().getUserProfiles(), ProfileStore.getInstance().getTransientProfiles() };
			for (int i = 0; i < all.length; i++)
				for (int j = 0; j < all[i].size(); j++)
					names.add(((Callback) all[i].elementAt(j)).getFirstValue());
			// Sorted, so the line does not depend on arrival order: "MET Ann,Bob".
			java.util.Collections.sort(names);
			System.out.println("MET " + String.join(",", names));
		}

		private static void chat(final String bob, BufferedReader in) throws Exception {
			final AppContext2 app = AppContext2.getInstance();
			Midp.callSerially(() -> {
				MainMenuScreen menu = (MainMenuScreen) app.screens.getScreen((byte) 0);
				menu.setSelected(2, true);
				menu.commandAction(BaseMenu.SELECT_COMMAND, menu);
				ProfilesMenu profiles = (ProfilesMenu) StartTest.current();
				profiles.setSelected(2, true);
				profiles.commandAction(BaseMenu.SELECT_COMMAND, profiles);
			});
			final BluetoothSearchScreen search = (BluetoothSearchScreen) StartTest.current();
			// listed once the phone's own search has found Bob's chat service (it searches every 30 s or so)
			for (int i = 0; i < 600 && search.indexOfDevice(bob) == -1; i++)
				Thread.sleep(100);
			Midp.callSerially(() -> {
				try {
					((ChoiceGroup) StartTest.field(search, "deviceList").get(search)).setSelected(search.indexOfDevice(bob), true);
					StartTest.press(search, "selectCommand");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			final ChatForm form = (ChatForm) StartTest.current();
			for (int i = 0; i < 300 && !form.getTitle().equals("Chat with " + bob); i++)
				Thread.sleep(100);
			System.out.println("CHATTING " + form.getTitle());

			TextItem lastLine = (TextItem) form.content.getItem(1);
			for (int i = 0; i < 300 && !lastLine.getText().startsWith(bob + ":"); i++)
				Thread.sleep(100);
			System.out.println("GOT " + lastLine.getText());
			type(form, "hello bob");
			System.out.println("SENT");

			// The line read is not checked; any line ends the chat.
			in.readLine(); // QUIT
			Midp.callSerially(() -> {
				try {
					StartTest.press(form, "quitCommand");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// the phone hangs up once its ChatCloseMessage is out
			for (int i = 0; i < 300 && ChatForm.getSession(form) != null; i++)
				Thread.sleep(100);
			System.out.println(ChatForm.getSession(form) == null ? "LEFT" : "STILL CHATTING");
		}
	}
}
