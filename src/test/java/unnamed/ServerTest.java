package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.PleexServer;

/**
 * The upload layer (MultipartUploader, TimedRequest, UploadTask, TransferManager) against the server stand-in,
 * and the signature verifier. The stand-in lives as long as the test JVM (ServerTaskTest uses it too).
 */
public class ServerTest {

	/**
	 * Shared by every test in this JVM; set once by start(), which returns early when it is
	 * already set.
	 */
	static PleexServer server;
	static int account;
	static String secret;

	/** A bare exchange: sends a fixed message, keeps the reply. */
	static class Exchange implements Connection {
		final String request;
		final boolean twice;
		TimedRequest job;
		int started, received;
		String reply;
		Throwable error;

		Exchange(String request, boolean twice) {
			this.request = request;
			this.twice = twice;
		}

		/**
		 * started stays 0 when a request is refused before the connection starts, which
		 * wrongChecksumIsRefused checks.
		 */
		public synchronized void start() {
			started++;
			job.attach(this);
			if (twice)
				job.attach(this); // the first request's reply is now stale
		}

		public synchronized void handleError(Throwable t) {
			error = t;
			notifyAll();
		}

		public void send(OutputStream os) throws IOException {
			os.write(request.getBytes("UTF-8"));
		}

		/**
		 * Reads to the end of the stream, so the reply is whole only once the stream is closed.
		 */
		public synchronized void receive(InputStream is) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c; (c = is.read()) != -1;)
				b.write(c);
			reply = b.toString("UTF-8");
			received++;
			notifyAll();
		}

		public void stop() {
			job.release();
		}

		public void handleFailure(Throwable t) {
			handleError(t);
		}

		public boolean isConnected() {
			return false;
		}

		public void flush(OutputStream os) {
		}

		/**
		 * The lock is held while waiting, and wait releases it so that start, receive and
		 * handleError can run. After 20 s it returns even with no reply and no error, so callers
		 * check those fields themselves.
		 */
		synchronized Exchange run(String svc) throws InterruptedException {
			job = UploadManager.addTask(svc, 0, this);
			long end = System.currentTimeMillis() + 20000;
			while (reply == null && error == null && System.currentTimeMillis() < end)
				wait(100);
			return this;
		}
	}

	/** Starts the phone, the stand-in and an account once for the test JVM. */
	@BeforeClass
	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		Midp.init();
		server = new PleexServer(0);
		UploadManager.destroy();
		// This first set-up has no account yet, so the account-creating request can go out;
		// useAccount sets the upload layer up again with the account created.
		UploadManager.init(-1, "", server.getUrl());
		Exchange create = new Exchange("<CI v=\"2\"><PW>pw</PW><E/><N>Ann</N><P>33600000001</P><C>33</C></CI>", false).run("acul");
		assertNotNull(create.reply, create.reply);
		// If the pattern misses, replaceAll returns the reply unchanged and parseInt throws,
		// failing the set-up. A reply spanning lines misses too, since . does not match a line
		// break.
		account = Integer.parseInt(create.reply.replaceAll(".*<P>(\\d+)</P>.*", "$1"));
		secret = create.reply.replaceAll(".*<S>(\\w+)</S>.*", "$1");
	}

	/** Requests go to the stand-in, signed for the account (other tests may have set the upload layer up again). */
	@Before
	public void useAccount() {
		UploadManager.destroy();
		UploadManager.init(account, secret, server.getUrl());
	}

	@Test
	public void wrongChecksumIsRefused() throws Exception {
		int reports = server.getAbuseReports(account).size();
		// Only this test uses the wrong secret; useAccount sets the real one again before the next
		// test.
		UploadManager.setSecret("not the secret");
		Exchange e = new Exchange("<ABR v=\"1\" a=\"3\"/>", false).run("abrp");
		assertTrue(e.error instanceof IOException);
		assertEquals(0, e.started);
		assertEquals(reports, server.getAbuseReports(account).size());
	}

	@Test
	public void staleReplyIsDropped() throws Exception {
		int before = server.getRequestCount();
		int reports = server.getAbuseReports(account).size();
		Exchange e = new Exchange("<ABR v=\"1\" a=\"7\"/>", true).run("abrp");
		Thread.sleep(1500); // both replies are in
		assertEquals("<OK/>", e.reply);
		assertEquals(1, e.received);
		assertEquals(3, server.getRequestCount() - before); // session, two requests
		assertEquals(2, server.getAbuseReports(account).size() - reports);
	}

	@Test
	public void uploadResumesAtServerOffset() throws Exception {
		File root = new File(Midp.home, ".microemulator/filesystem/e");
		root.mkdirs();
		// Seeded, so every run uploads the same 200000 bytes.
		byte[] content = new byte[200000];
		new Random(5).nextBytes(content);
		FileOutputStream out = new FileOutputStream(new File(root, "clip.bin"));
		out.write(content);
		out.close();
		final String name = "e/clip.bin";

		final TransferManager manager = UploadManager.getBackupManager();
		final int[] progress = new int[1];
		CommandHandler listener = new CommandHandler() {
			public void onStateChanged(byte state) {
			}

			public void onTransferChanged(FileTransfer t, byte state) {
				synchronized (progress) {
					// Only the first event pauses; progress keeps counting the later ones for
					// waitFor.
					if (state == 10 && progress[0]++ == 0)
						manager.pause(); // stop after the first chunk
					progress.notifyAll();
				}
			}
		};
		manager.addListener(listener);
		try {
			manager.resume();
			assertEquals(0, manager.addTransfer(name));
			waitFor(progress, 1);
			Thread.sleep(500);
			assertEquals(95000, server.getUpload(account, name).length);

			// the phone forgets its progress: the server's offset tells where to go on
			manager.removeTransfer(manager.findTransfer(name));
			manager.resume();
			assertEquals(0, manager.addTransfer(name));
			// Three events in all: at 95000 bytes a chunk, the 105000 bytes left after the first
			// come as two more.
			waitFor(progress, 3);
			long end = System.currentTimeMillis() + 10000;
			while (manager.countVisible() > 0 && System.currentTimeMillis() < end)
				Thread.sleep(100);
			assertEquals(0, manager.countVisible());
			assertArrayEquals(content, server.getUpload(account, name));
		} finally {
			manager.removeListener(listener);
		}
	}

	/** A stream that hands out one byte a read, as a network or a file may. */
	static InputStream inPieces(byte[] data) {
		// Only the array read is cut to one byte; read() of a single byte is unchanged. Readers
		// must loop until they have all they asked for.
		return new FilterInputStream(new ByteArrayInputStream(data)) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		};
	}

	@Test
	public void dataReadInPiecesIsWhole() throws Exception {
		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		AttributeList sent = new AttributeList();
		sent.addAttribute(new FieldEntry("rc", 7));
		sent.writeAttributes(fields);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(response);
		out.writeShort(fields.size());
		out.write(fields.toByteArray());
		out.write(10);
		AttributeList received = new AttributeList();
		received.readAttributes(inPieces(response.toByteArray()));
		assertEquals(7, received.getInt("rc"));

		byte[] content = new byte[25000];
		new Random(3).nextBytes(content);
		UploadTask chunk = new UploadTask();
		StartTest.field(chunk, "fileInput").set(chunk, inPieces(content));
		StartTest.field(chunk, "bytesToSend").set(chunk, 25000L);
		ByteArrayOutputStream att = new ByteArrayOutputStream();
		chunk.flush(att);
		assertArrayEquals(content, att.toByteArray());
	}

	@Test
	public void entryIdsWithALeadingZeroKeepTheirLastDigit() throws Exception {
		EntryListParser parser = new EntryListParser();
		parser.parseEntries("m00d0ff05hello");
		TypedText entry = (TypedText) parser.getEntries().elementAt(0);
		assertEquals("hello", entry.getText());
		assertEquals(255, StartTest.field(entry, "type").get(entry));
	}

	/** A transfer retried after a failed chunk stays the one running: Suspend all, Resume all start no other. */
	@Test
	public void retriedTransferIsNotStartedTwice() throws Exception {
		TransferManager manager = UploadManager.getBackupManager();
		final int[] starts = new int[1];
		UploadTask job = new UploadTask() {
			protected synchronized void startTransfer() {
				starts[0]++;
			}

			// This is true only after the first start, so one error gives exactly one retry.
			protected boolean shouldRetry() {
				return starts[0] == 1;
			}
		};
		// The job goes straight into the manager's queue; the finally takes it out again for the
		// other tests.
		manager.transfers.addElement(job);
		try {
			manager.pause();
			manager.resume();
			manager.onTransferError(job, -2);
			assertEquals(2, starts[0]);
			manager.pause();
			manager.resume();
			assertEquals(2, starts[0]);
		} finally {
			manager.removeTransfer(job);
			manager.onTransferDone(job);
		}
	}

	@Test
	public void signedStringVerifies() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		DSAPublicKey pub = (DSAPublicKey) pair.getPublic();
		DSAParams p = pub.getParams();
		ProfileTask key = new ProfileTask(new DataBlock(1, pub.getY().toByteArray()), new Callback2(
				new DataBlock(1, p.getP().toByteArray()), new DataBlock(1, p.getQ().toByteArray()),
				new DataBlock(1, p.getG().toByteArray())));
		String text = "licence=2027-01-31;phone=33600000001";
		Signature dsa = Signature.getInstance("SHA1withDSA");
		dsa.initSign(pair.getPrivate());
		dsa.update(text.getBytes());
		byte[] der = dsa.sign(); // SEQUENCE { INTEGER r, INTEGER s }
		// This is DER with one-byte lengths: 30 len 02 rLen r… 02 sLen s…. A 1024-bit DSA
		// signature stays under 128 bytes, so no long-form length occurs.
		int rLength = der[3];
		ByteArrayOutputStream segment = new ByteArrayOutputStream();
		// The segment is one byte with r's length, then r, then s without a length byte.
		segment.write(rLength);
		segment.write(der, 4, rLength);
		// s's length sits at 5 + rLength and s starts at 6 + rLength; with rLength 21, that is 26
		// and 27.
		segment.write(der, 6 + rLength, der[5 + rLength]);
		StringBuffer signed = new StringBuffer(text);
		byte[] b = segment.toByteArray();
		// Masking with 15 makes a negative byte two hex digits as well; -1 gives "FF".
		for (int i = 0; i < b.length; i++)
			signed.append("0123456789ABCDEF".charAt((b[i] >> 4) & 15)).append("0123456789ABCDEF".charAt(b[i] & 15));
		// The text length goes in as two lowercase hex digits: 36 characters give "24". A text of
		// 256 characters or more runs past the table, and charAt throws.
		signed.append("0123456789abcdef".charAt(text.length() >> 4)).append("0123456789abcdef".charAt(text.length() & 15));

		assertEquals(text, SignatureVerifier2.verifySignedString(key, signed.toString()));
		try {
			SignatureVerifier2.verifySignedString(key, signed.toString().replace("2027", "2099"));
			fail("a changed text must not verify");
		} catch (VerificationException expected) {
		}
	}

	/**
	 * Polls under the count's lock for up to 20 s; the listener's notifyAll ends each wait early.
	 * Fails unless the count reached n.
	 */
	static void waitFor(int[] count, int n) throws InterruptedException {
		synchronized (count) {
			long end = System.currentTimeMillis() + 20000;
			while (count[0] < n && System.currentTimeMillis() < end)
				count.wait(100);
			assertTrue("progress " + count[0], count[0] >= n);
		}
	}
}
