package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** ProfileStore and its RMS stores: profiles, profiles met, points, settings. */
public class ProfileStoreTest {

	/**
	 * Only these stores are deleted before each test; any other store on the emulator is left
	 * alone.
	 */
	private static final String[] STORES = { "userProfiles", "transientProfiles", "pleexos", "pleexId",
			"preferences", "messages" };

	// categories of src/main/resources/profiles.bin
	private static final long MEET = 101;

	private static final long FRIENDS = 102;

	private static final int PHONE_A = 7;

	private static final int PHONE_B = 9;

	@BeforeClass
	public static void startPhone() throws Exception {
		Midp.init();
	}

	@Before
	public void emptyStores() throws Exception {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores returns null when no store exists, hence the null check.
		for (int i = 0; names != null && i < names.length; i++) {
			for (int j = 0; j < STORES.length; j++) {
				if (names[i].equals(STORES[j])) {
					RecordStore.deleteRecordStore(names[i]);
				}
			}
		}
		// Resets what ProfileStore holds in memory, so the next getInstance reads the now empty
		// stores.
		ProfileStore.reset();
	}

	/** A fresh ProfileStore, as at the next start of the application. */
	private static ProfileStore restart() {
		ProfileStore.reset();
		ProfileStore store = ProfileStore.getInstance();
		store.open();
		return store;
	}

	/** Makes the store the phone of the given account. */
	private static ProfileStore phone(int accountId) {
		ProfileStore store = ProfileStore.getInstance();
		store.open();
		store.getPleexIdStore().setRecordId(accountId);
		return store;
	}

	/** A "Meet" profile: ID, I am, Looking for, Age, phone and email check-boxes. */
	private static Callback meetProfile(String id, int iAm, int lookingFor) {
		Callback p = new Callback(MEET);
		p.addValue(id);
		p.addValue(Integer.toString(iAm));
		p.addValue(Integer.toString(lookingFor));
		// Age, then the phone and email check-boxes, both off.
		p.addValue("2");
		p.addValue("0");
		p.addValue("0");
		return p;
	}

	private static class Counter implements Listener {
		int calls;
		int last = -1;

		public void onChanged(int oldValue, int newValue) {
			calls++;
			last = newValue;
		}
	}

	@Test
	public void receivedProfileIsAddedAndNewVersionReplacesIt() throws Exception {
		ProfileStore a = phone(PHONE_A);
		Callback alice = meetProfile("Alice", 2, 1);
		a.addProfile(alice);
		byte[] first = a.serialize(PHONE_B, new Vector());
		// Saving a changed profile again gives it a new version; the unchanged third serialization
		// must not count as new.
		alice.setPhone("+33600000001"); // changed: saving it again makes a new version
		a.addProfile(alice);
		byte[] second = a.serialize(PHONE_B, new Vector());
		byte[] same = a.serialize(PHONE_B, new Vector());

		// Empties the stores, so the same emulator now plays phone B.
		emptyStores();
		ProfileStore b = phone(PHONE_B);
		Vector[] got = b.deserialize(first, PHONE_A);
		assertEquals(1, got[0].size());
		assertEquals(1, b.getTransientProfiles().size());
		Callback met = (Callback) b.getTransientProfiles().elementAt(0);
		assertEquals("Alice", met.getFirstValue());
		// The first version was sent before the phone number was set.
		assertNull(met.getPhone());
		assertTrue(met.hasRecentId(PHONE_A)); // not sent back to A
		met.setNote("seen at the station");

		got = b.deserialize(second, PHONE_A);
		assertEquals(1, got[0].size());
		assertEquals(1, b.getTransientProfiles().size());
		Callback newer = (Callback) b.getTransientProfiles().elementAt(0);
		assertEquals("+33600000001", newer.getPhone());
		assertEquals(alice.getVersion(), newer.getVersion());
		assertEquals("seen at the station", newer.getNote()); // local note carried over
		assertNotNull(newer.getLastContact());

		// the same version again changes nothing
		assertEquals(0, b.deserialize(same, PHONE_A)[0].size());
		assertSame(newer, b.getTransientProfiles().elementAt(0));
	}

	@Test
	public void ownProfileComingBackIsIgnored() throws IOException {
		ProfileStore a = phone(PHONE_A);
		a.addProfile(meetProfile("Alice", 2, 1));
		byte[] data = a.serialize(PHONE_B, new Vector());
		// Data serialized by A and received back by A is dropped, since A is its author.
		assertEquals(0, a.deserialize(data, PHONE_B)[0].size());
		assertEquals(0, a.getTransientProfiles().size());
	}

	@Test
	public void matchAndBackupPointsReachListeners() throws Exception {
		ProfileStore a = phone(PHONE_A);
		a.addProfile(meetProfile("Alice", 2, 1)); // a woman looking for a man
		Callback dave = new Callback(FRIENDS); // another category: never matches Bob
		dave.addValue("Dave");
		dave.addValue("3");
		dave.addValue("chess");
		dave.addValue("0");
		a.addProfile(dave);
		byte[] data = a.serialize(PHONE_B, new Vector());

		emptyStores();
		ProfileStore b = phone(PHONE_B);
		b.addProfile(meetProfile("Bob", 1, 2)); // a man looking for a woman
		Counter counter = new Counter();
		b.getPleexos().addListener(counter);
		int before = b.getPleexos().getTotalPleexos();

		Vector[] got = b.deserialize(data, PHONE_A);
		assertEquals(2, got[0].size());
		assertEquals(1, got[1].size()); // Alice is a woman: she matches Bob
		Callback match = (Callback) got[1].elementAt(0);
		assertEquals("Alice", match.getFirstValue());
		// A match scores at least 50.
		assertTrue(match.getScore() >= 50);
		int afterMatch = b.getPleexos().getTotalPleexos();
		assertTrue(afterMatch > before);
		assertEquals(afterMatch, counter.last);

		int calls = counter.calls;
		// Points from a backup notify the listener once; stats of zero give 0 points and no
		// notification.
		int backupPoints = b.getPleexos().saveStats(new BackupStats(1, 150));
		assertTrue(backupPoints > 0);
		assertEquals(calls + 1, counter.calls);
		assertEquals(afterMatch + backupPoints, counter.last);
		assertTrue(b.getPleexos().hasPleexosToSend());
		assertEquals(0, b.getPleexos().saveStats(new BackupStats(0, 0)));
		assertEquals(calls + 1, counter.calls);

		// removing Bob clears the scores of the profiles he matched
		b.removeProfile((Callback) b.getUserProfiles().elementAt(0));
		assertEquals(0, match.getScore());
	}

	@Test
	public void settingsAndPointsSurviveReload() {
		ProfileStore store = phone(PHONE_A);
		NotificationSettings settings = store.getPreferences();
		boolean popup = settings.isMatchPopup();
		settings.setMatchPopup(!popup);
		settings.setProfileBip(false);
		settings.setDownloadPath("file:///e/downloads/");
		store.getPleexos().setBalance(40);
		store.getPleexos().award(120, 2);
		int total = store.getPleexos().getTotalPleexos();
		assertTrue(total > 40);
		store.save();
		assertFalse(settings.hasChanges());
		assertFalse(store.getPleexos().needsSave());

		ProfileStore reloaded = restart();
		NotificationSettings back = reloaded.getPreferences();
		assertEquals(!popup, back.isMatchPopup());
		assertFalse(back.isProfileBip());
		assertEquals("file:///e/downloads/", back.getDownloadPath());
		assertEquals(total, reloaded.getPleexos().getTotalPleexos());
		// Pending points are those earned above the balance: the total minus 40.
		assertEquals(total - 40, reloaded.getPleexos().getPendingPleexos());
	}

	@Test
	public void pointsEarnedWhileSavingStayToSave() {
		PleexosStore points = ProfileStore.getInstance().getPleexos();
		points.touch();
		assertTrue(points.needsSave());
		points.beginSave();
		// Points added between beginSave and endSave keep needsSave set, so the next save writes
		// them.
		points.notifyAdded(); // earned while the store is written
		points.endSave();
		assertTrue(points.needsSave());
		points.beginSave();
		points.endSave();
		assertFalse(points.needsSave());
	}

	@Test
	public void damagedStoreFallsBackToDefaults() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("preferences", true);
		// Unreadable bytes: the store is deleted and defaults are used, so loading it afterwards
		// throws IOException.
		byte[] junk = { 1, 0, 0, 3, 'x' };
		rs.addRecord(junk, 0, junk.length);
		rs.closeRecordStore();

		ProfileStore store = restart();
		assertNotNull(store.getPreferences());
		assertTrue(store.getPreferences().isDateOrder());
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			assertFalse("damaged store kept", names[i].equals("preferences"));
		}
		try {
			new RecordStorage().load("preferences");
			fail("a missing store loads");
		} catch (IOException expected) {
		}
	}

	@Test
	public void recordsReadBackAsWritten() throws Exception {
		ProfileStore store = phone(PHONE_A);
		Callback alice = meetProfile("Alice", 2, 1);
		alice.setAttachmentName("song.mp3"); // a file name without its path
		store.addProfile(alice);
		store.save();
		Callback back = (Callback) restart().getUserProfiles().elementAt(0);
		assertEquals("Alice", back.getFirstValue());
		assertEquals("song.mp3", back.getAttachmentName());
		assertNull(back.getAttachmentPath());

		new RecordStorage().save(new String[] { "a", "b" }, "messages");
		assertArrayEquals(new String[] { "a", "b" }, (String[]) new RecordStorage().load("messages"));
	}

	// an account record of the first format: birth date as text
	@Test
	public void oldAccountRecordKeepsItsBirthDate() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1); // Serializer: version, not null, a Persistable
		out.writeBoolean(false);
		out.writeByte(0);
		out.writeUTF(ContactInfo.class.getName());
		out.writeInt(PHONE_A);
		out.writeShort(3);
		out.writeUTF("+33600000001");
		out.writeUTF("ann@example.org");
		out.writeUTF("Ann");
		out.writeUTF("");
		out.writeByte(33);
		// Read back as day 14, month 3, year 1985.
		out.writeUTF("14-Mars-1985");
		RecordStore rs = RecordStore.openRecordStore("pleexId", true);
		rs.addRecord(bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();

		ContactInfo me = restart().getPleexIdStore();
		assertEquals(PHONE_A, me.getRecordId());
		assertEquals(14, me.getBirthDay());
		assertEquals(3, me.getBirthMonth());
		assertEquals(1985, me.getBirthYear());
	}

	@Test
	public void xmlKeepsWhatWasTyped() throws Exception {
		ContactInfo me = new ContactInfo();
		me.setNickname("Tom & Jerry <3");
		me.setPublicBio("\"Hi\" <b>there</b>");
		me.setUrl("http://blog.example/?a=1&b=2");
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		me.writeXml(xml);
		XmlReader reader = new XmlReader(new InputStreamReader(new ByteArrayInputStream(xml.toByteArray()),
				UtfEncoding.getEncoding()));
		Hashtable texts = new Hashtable();
		String tag = null;
		for (int event = reader.next(); event != 1; event = reader.next()) {
			// Each text is kept under the tag opened last before it.
			if (event == 2)
				tag = reader.getName();
			if (event == 4)
				texts.put(tag, reader.getValue());
		}
		assertEquals("Tom & Jerry <3", texts.get("N"));
		assertEquals("\"Hi\" <b>there</b>", texts.get("PB"));
		assertEquals("http://blog.example/?a=1&b=2", texts.get("BU"));

		PlayerStats stats = new PlayerStats(5, 2024);
		stats.addCcCount(30); // two cancelled connections
		stats.addCcCount(45);
		xml.reset();
		stats.writeXml(xml);
		// The count is the number of calls, 2, whatever values were passed.
		assertTrue(xml.toString(), xml.toString().contains("<CC v=\"2\"/>"));
	}
}
