/*
 * Stand-in for the company's web server (the app's AppContext2.serverUrl,
 * http://data.service.example/mediadata/mediadata.php), which cannot be had.
 * Written from the client's code (MultipartUploader, AttributeList, ServerTask and its
 * subclasses, UploadTask, ContactBackupWriter, RestoreAddressBook): one HTTP POST per
 * exchange, multipart parts hdr/msg/att/sum, sum = SHA-1(hdr|msg|att|account secret),
 * session step (sid 0) granting a session id, reqid echoed, reply = u2 length + header
 * records + 0x0A + service XML. Services: acul (accounts), abul/abdl (address book backup
 * and restore, restore behind a subscription), fupl (file chunks with resume), abrp (abuse
 * reports), plxs (points sent by Transmitter; no format in the client code: invented).
 * Everything is kept in memory; uploaded files are also written under the folder named by
 * the system property pleex.server.files, when set.
 * Start: java -cp ... server.PleexServer [port]  (or -Dpleex.server.port=...; default 8079,
 * bound to 127.0.0.1). URL: http://127.0.0.1:<port>/mediadata/mediadata.php (any path).
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PleexServer {

	public static final int DEFAULT_PORT = 8079;

	/** Points given to a new account. */
	static final int WELCOME_POINTS = 50;

	/** Largest chunk the client sends (UploadTask). */
	static final int MAX_CHUNK = 95000;

	static final class Account {
		final int id;
		final String secret;
		String phone;
		String password;
		String nickname;
		String email;
		int points;
		boolean paid;
		/** list name -> stored list, in backup order */
		final LinkedHashMap<String, BookList> book = new LinkedHashMap<String, BookList>();
		final List<Integer> abuseReports = new ArrayList<Integer>();

		Account(int id, String secret) {
			this.id = id;
			this.secret = secret;
		}
	}

	static final class BookList {
		final List<String> categories = new ArrayList<String>();
		/** each contact: [uid, category names joined by \n, body (F elements, raw bytes as latin-1)] */
		final List<String[]> contacts = new ArrayList<String[]>();
		/** field labels of extended fields: the FL elements (raw) */
		final LinkedHashMap<String, String> fieldLabels = new LinkedHashMap<String, String>();
	}

	static final class Upload {
		final int id;
		final int account;
		final String name;
		final long size;
		final long time;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();

		Upload(int id, int account, String name, long size, long time) {
			this.id = id;
			this.account = account;
			this.name = name;
			this.size = size;
			this.time = time;
		}
	}

	/** A reply: the header code and the service XML. */
	static final class Reply {
		int rc;
		String rp = "";
		int sid = -1;
		String xml = "";

		static Reply code(int rc, String rp) {
			Reply r = new Reply();
			r.rc = rc;
			r.rp = rp;
			return r;
		}

		static Reply xml(String xml) {
			Reply r = new Reply();
			r.xml = xml;
			return r;
		}
	}

	private final HttpServer http;
	private final Map<Integer, Account> accounts = new HashMap<Integer, Account>();
	private final Map<Integer, Integer> sessions = new HashMap<Integer, Integer>();
	private final Map<Integer, Upload> uploads = new LinkedHashMap<Integer, Upload>();
	private final SecureRandom random = new SecureRandom();
	private final File folder;
	private int nextAccount = 1001;
	private int nextSession = 1;
	private int nextUpload = 1;
	private int requests;

	public PleexServer(int port) throws IOException {
		String dir = System.getProperty("pleex.server.files");
		folder = dir == null ? null : new File(dir);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Throwable t) {
				t.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		http.start();
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("pleex.server.port", DEFAULT_PORT);
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}
		PleexServer server = new PleexServer(port);
		System.out.println("Pleex server stand-in listening on " + server.getUrl());
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/mediadata/mediadata.php";
	}

	public void stop() {
		http.stop(0);
	}

	// ---- calls for tests and people (not reachable over HTTP) ----

	/** Marks an account as having paid its subscription, which opens restore (abdl). */
	public synchronized void setPaid(int account, boolean paid) {
		find(account).paid = paid;
	}

	public synchronized int getPoints(int account) {
		return find(account).points;
	}

	public synchronized int countContacts(int account) {
		int n = 0;
		for (BookList list : find(account).book.values()) {
			n += list.contacts.size();
		}
		return n;
	}

	public synchronized List<Integer> getAbuseReports(int account) {
		return new ArrayList<Integer>(find(account).abuseReports);
	}

	/** The bytes received so far for the named file of an account, or null. */
	public synchronized byte[] getUpload(int account, String name) {
		for (Upload u : uploads.values()) {
			if (u.account == account && u.name.equals(name)) {
				return u.data.toByteArray();
			}
		}
		return null;
	}

	/** Number of HTTP requests answered so far. */
	public synchronized int getRequestCount() {
		return requests;
	}

	private Account find(int account) {
		Account a = accounts.get(account);
		if (a == null) {
			throw new IllegalArgumentException("no account " + account);
		}
		return a;
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			return;
		}
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher b = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (b == null || !b.find()) {
			exchange.sendResponseHeaders(400, -1);
			return;
		}
		Map<String, byte[]> parts = parseMultipart(body, b.group(1));
		byte[] hdr = parts.get("hdr");
		if (hdr == null || parts.get("sum") == null) {
			exchange.sendResponseHeaders(400, -1);
			return;
		}
		Map<String, Object> header = readRecords(hdr);
		Reply reply;
		synchronized (this) {
			requests++;
			reply = process(header, parts);
		}
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(records);
		writeInt(out, "rc", reply.rc);
		writeString(out, "rp", reply.rp);
		if (header.get("reqid") instanceof Integer) {
			writeInt(out, "reqid", (Integer) header.get("reqid"));
		}
		if (reply.sid > 0) {
			writeInt(out, "sid", reply.sid);
		}
		byte[] head = records.toByteArray();
		byte[] xml = reply.xml.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		whole.write(head.length >> 8);
		whole.write(head.length);
		whole.write(head);
		whole.write(0x0A);
		whole.write(xml);
		byte[] bytes = whole.toByteArray();
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private Reply process(Map<String, Object> header, Map<String, byte[]> parts) {
		int plxid = intField(header, "plxid", -1);
		int sid = intField(header, "sid", -1);
		Object svcValue = header.get("svc");
		String svc = svcValue instanceof String ? (String) svcValue : "";
		Account account = accounts.get(plxid);
		if (plxid != -1 && account == null) {
			return Reply.code(403, "unknown account");
		}
		String secret = account == null ? "" : account.secret;
		if (!checksumMatches(parts, secret)) {
			return Reply.code(401, "bad checksum");
		}
		if (account == null && !"acul".equals(svc)) {
			return Reply.code(403, "registration first");
		}
		if (sid == 0) {
			Reply r = new Reply();
			r.sid = nextSession++;
			sessions.put(r.sid, plxid);
			return r;
		}
		if (sid > 0 && !Integer.valueOf(plxid).equals(sessions.get(sid))) {
			return Reply.code(403, "unknown session");
		}
		byte[] msg = parts.get("msg");
		if (msg == null) {
			return Reply.code(400, "no message");
		}
		String text = new String(msg, StandardCharsets.ISO_8859_1);
		if ("acul".equals(svc)) {
			return Reply.xml(account(account, utf8(text)));
		} else if ("abul".equals(svc)) {
			return Reply.xml(backup(account, text));
		} else if ("abdl".equals(svc)) {
			return Reply.xml(restore(account, text));
		} else if ("fupl".equals(svc)) {
			return Reply.xml(upload(account, text, parts.get("att")));
		} else if ("abrp".equals(svc)) {
			String code = attribute(text, "ABR", "a");
			if (code == null || !code.matches("-?\\d+")) {
				return Reply.xml(nok(1));
			}
			account.abuseReports.add(Integer.valueOf(code));
			return Reply.xml("<OK/>");
		} else if ("plxs".equals(svc)) {
			String points = attribute(text, "P", "t");
			if (points == null || !points.matches("\\d+")) {
				return Reply.xml(nok(1));
			}
			account.points += Integer.parseInt(points);
			return Reply.xml("<OK><POS>" + account.points + "</POS></OK>");
		}
		return Reply.code(404, "unknown service " + svc);
	}

	private static boolean checksumMatches(Map<String, byte[]> parts, String secret) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			for (String name : new String[] { "hdr", "msg", "att" }) {
				if (parts.get(name) != null) {
					sha1.update(parts.get(name));
				}
			}
			sha1.update(secret.getBytes(StandardCharsets.UTF_8));
			return MessageDigest.isEqual(sha1.digest(), parts.get("sum"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- acul: accounts ----

	private String account(Account account, String ci) {
		String phone = unescape(element(ci, "P"));
		String password = unescape(element(ci, "PW"));
		String nickname = unescape(element(ci, "N"));
		boolean minimal = ci.contains("<MPW/>");
		if (phone != null && phone.startsWith("+")) {
			phone = phone.substring(1);
		}
		Account owner = null;
		for (Account a : accounts.values()) {
			if (phone != null && phone.equals(a.phone)) {
				owner = a;
			}
		}
		if (account == null) {
			if (minimal || phone == null || !phone.matches("\\d{8,15}")) {
				return nok(3);
			}
			if (owner != null) {
				// the number has an account: the phone gets it back with its password
				if (password == null || password.length() == 0 || !password.equals(owner.password)) {
					return nok(2);
				}
				return created(owner);
			}
			Account a = new Account(nextAccount++, newSecret());
			a.points = WELCOME_POINTS;
			store(a, phone, password, nickname, ci);
			accounts.put(a.id, a);
			return created(a);
		}
		if (minimal) {
			if (nickname != null) {
				account.nickname = nickname;
			}
			return "<OK/>";
		}
		if (phone == null || !phone.matches("\\d{8,15}")) {
			return nok(3);
		}
		if (owner != null && owner != account) {
			return nok(4);
		}
		store(account, phone, password, nickname, ci);
		return "<OK/>";
	}

	private static void store(Account a, String phone, String password, String nickname, String ci) {
		a.phone = phone;
		if (password != null && password.length() > 0) {
			a.password = password;
		}
		a.nickname = nickname;
		a.email = unescape(element(ci, "E"));
	}

	private static String created(Account a) {
		return "<OK><P>" + a.id + "</P><S>" + a.secret + "</S><POS>" + a.points + "</POS></OK>";
	}

	private String newSecret() {
		byte[] b = new byte[8];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
		}
		return s.toString();
	}

	// ---- abul: address book backup ----

	private static final Pattern LIST = Pattern.compile("<PL nm=\"([^\"]*)\">(.*?)</PL>", Pattern.DOTALL);
	private static final Pattern CATEGORY = Pattern.compile("<CL id=\"([^\"]*)\">(.*?)</CL>", Pattern.DOTALL);
	private static final Pattern ITEM = Pattern.compile("<PI id=\"([^\"]*)\">(.*?)</PI>", Pattern.DOTALL);
	private static final Pattern ITEM_CATEGORY = Pattern.compile("<C id=\"([^\"]*)\"/>");
	private static final Pattern FIELD_LABEL = Pattern.compile("<FL id=\"([^\"]*)\" ty=\"[^\"]*\">.*?</FL>", Pattern.DOTALL);

	private String backup(Account account, String plsr) {
		if (!plsr.startsWith("<PLSR")) {
			return nok(1);
		}
		// a request without cpl starts a new backup; with cpl it goes on with that list
		if (attribute(plsr, "PLSR", "cpl") == null) {
			account.book.clear();
		}
		Matcher lists = LIST.matcher(plsr);
		while (lists.find()) {
			String name = lists.group(1);
			String content = lists.group(2);
			BookList list = account.book.get(name);
			if (list == null) {
				list = new BookList();
				account.book.put(name, list);
			}
			Map<String, String> ids = new HashMap<String, String>();
			Matcher c = CATEGORY.matcher(content);
			while (c.find()) {
				ids.put(c.group(1), c.group(2));
				if (!list.categories.contains(c.group(2))) {
					list.categories.add(c.group(2));
				}
			}
			Matcher item = ITEM.matcher(content);
			while (item.find()) {
				StringBuilder names = new StringBuilder();
				Matcher ref = ITEM_CATEGORY.matcher(item.group(2));
				while (ref.find()) {
					if (ids.get(ref.group(1)) != null) {
						names.append(ids.get(ref.group(1))).append('\n');
					}
				}
				String fields = ITEM_CATEGORY.matcher(item.group(2)).replaceAll("");
				list.contacts.add(new String[] { item.group(1), names.toString(), fields });
			}
			Matcher label = FIELD_LABEL.matcher(content);
			while (label.find()) {
				list.fieldLabels.put(label.group(1), label.group());
			}
		}
		return "<OK/>";
	}

	// ---- abdl: address book restore, one list per page ----

	private String restore(Account account, String plrr) {
		if (!account.paid) {
			return nok(2);
		}
		if (account.book.isEmpty()) {
			return nok(1);
		}
		int max = parse(attribute(plrr, "PLRR", "mpi"), 100);
		String current = attribute(plrr, "PLRR", "cpl");
		int index = parse(attribute(plrr, "PLRR", "cpi"), 0);
		List<String> names = new ArrayList<String>(account.book.keySet());
		int listIndex = current == null ? 0 : names.indexOf(current);
		if (listIndex < 0 || max <= 0) {
			return nok(3);
		}
		String name = names.get(listIndex);
		BookList list = account.book.get(name);
		int end = Math.min(list.contacts.size(), index + max);

		String continueList = null;
		int continueIndex = 0;
		if (end < list.contacts.size()) {
			continueList = name;
			continueIndex = end;
		} else if (listIndex + 1 < names.size()) {
			continueList = names.get(listIndex + 1);
		}
		int total = 0;
		for (BookList l : account.book.values()) {
			total += l.contacts.size();
		}
		// tpi: the number of contacts to restore ("Processed n contacts out of tpi")
		StringBuilder x = new StringBuilder("<OK tpi=\"").append(total).append('"');
		if (continueList != null) {
			x.append(" cpl=\"").append(continueList).append("\" cpi=\"").append(continueIndex).append('"');
			int after = names.indexOf(continueList) + 1;
			if (after < names.size()) {
				x.append(" npl=\"").append(names.get(after)).append('"');
			}
		}
		x.append("><PL nm=\"").append(name).append("\">");
		for (int i = 0; i < list.categories.size(); i++) {
			x.append("<CL id=\"").append(i).append("\">").append(list.categories.get(i)).append("</CL>");
		}
		for (int i = index; i < end; i++) {
			String[] contact = list.contacts.get(i);
			x.append("<PI id=\"").append(contact[0]).append("\">");
			for (String category : contact[1].split("\n")) {
				int id = list.categories.indexOf(category);
				if (id >= 0) {
					x.append("<C id=\"").append(id).append("\"/>");
				}
			}
			x.append(contact[2]).append("</PI>");
		}
		for (String label : list.fieldLabels.values()) {
			x.append(label);
		}
		return x.append("</PL></OK>").toString();
	}

	// ---- fupl: file upload by chunks ----

	private String upload(Account account, String upl, byte[] att) {
		String op = attribute(upl, "UPL", "op");
		if ("send".equals(op)) {
			Upload u = uploads.get(parse(element(upl, "ID"), -1));
			long offset = parse(element(upl, "O"), -1);
			int count = parse(element(upl, "SS"), -1);
			if (u == null || u.account != account.id) {
				return nok(1);
			}
			if (offset != u.data.size() || count <= 0 || count > MAX_CHUNK || att == null
					|| att.length != count || offset + count > u.size) {
				return nok(3);
			}
			u.data.write(att, 0, att.length);
			if (u.data.size() == u.size) {
				save(u);
			}
			return "<OK><O>" + u.data.size() + "</O></OK>";
		}
		String name = utf8(unescape(element(upl, "N")));
		long size = parse(element(upl, "S"), -1);
		long time = parse(element(upl, "D"), -1);
		if (name == null || size < 0) {
			return nok(1);
		}
		Upload found = null;
		for (Upload u : uploads.values()) {
			if (u.account == account.id && u.name.equals(name) && u.size == size && u.time == time) {
				found = u;
			}
		}
		if ("cancel".equals(op)) {
			if (found != null) {
				uploads.remove(found.id);
			}
			return "<OK/>";
		}
		if (!"start".equals(op)) {
			return nok(1);
		}
		if (found == null) {
			// a changed file starts over
			for (Iterator<Upload> i = uploads.values().iterator(); i.hasNext();) {
				Upload u = i.next();
				if (u.account == account.id && u.name.equals(name)) {
					i.remove();
				}
			}
			found = new Upload(nextUpload++, account.id, name, size, time);
			uploads.put(found.id, found);
		}
		return "<OK><ID>" + found.id + "</ID><O>" + found.data.size() + "</O></OK>";
	}

	private void save(Upload u) {
		if (folder == null) {
			return;
		}
		String path = u.name.replace('\\', '/');
		StringBuilder safe = new StringBuilder();
		for (String segment : path.split("/")) {
			if (segment.length() > 0 && !segment.equals(".") && !segment.equals("..")) {
				safe.append('/').append(segment.replace(':', '_'));
			}
		}
		File file = new File(new File(folder, Integer.toString(u.account)), safe.toString());
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			u.data.writeTo(out);
		} catch (IOException e) {
			System.err.println("could not write " + file + ": " + e);
		}
	}

	// ---- small helpers ----

	private static String nok(int code) {
		return "<NOK e=\"" + code + "\"/>";
	}

	private static int intField(Map<String, Object> header, String name, int absent) {
		Object v = header.get(name);
		return v instanceof Integer ? (Integer) v : absent;
	}

	private static int parse(String s, int absent) {
		try {
			return s == null ? absent : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return absent;
		}
	}

	/** Text of the first element named tag, or null. */
	static String element(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** Attribute of the first start tag named tag, or null. */
	static String attribute(String xml, String tag, String name) {
		Matcher t = Pattern.compile("<" + tag + "(\\s[^>]*)?/?>").matcher(xml);
		if (!t.find() || t.group(1) == null) {
			return null;
		}
		Matcher a = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(t.group(1));
		return a.find() ? a.group(1) : null;
	}

	private static String unescape(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	/** The message is kept as latin-1 (one char a byte); this decodes its UTF-8 text. */
	private static String utf8(String latin1) {
		return latin1 == null ? null : new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
				break;
			}
			start += 2; // CRLF after the delimiter
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
			if (next < 0) {
				break;
			}
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
			}
			at = next + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Header records: writeUTF(name), type byte, value (1: byte, 3: int32, 4: int64, 8: u2 length + UTF-8). */
	static Map<String, Object> readRecords(byte[] hdr) throws IOException {
		Map<String, Object> fields = new HashMap<String, Object>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(hdr));
		while (in.available() > 0) {
			String name = in.readUTF();
			int type = in.readByte();
			switch (type) {
			case 1:
				fields.put(name, Integer.valueOf(in.readByte()));
				break;
			case 3:
				fields.put(name, Integer.valueOf(in.readInt()));
				break;
			case 4:
				fields.put(name, Long.valueOf(in.readLong()));
				break;
			case 8:
				byte[] b = new byte[in.readUnsignedShort()];
				in.readFully(b);
				fields.put(name, new String(b, StandardCharsets.UTF_8));
				break;
			default:
				throw new IOException("unknown record type " + type);
			}
		}
		return fields;
	}

	private static void writeInt(DataOutputStream out, String name, int value) throws IOException {
		out.writeUTF(name);
		out.writeByte(3);
		out.writeInt(value);
	}

	private static void writeString(DataOutputStream out, String name, String value) throws IOException {
		byte[] b = value.getBytes(StandardCharsets.UTF_8);
		out.writeUTF(name);
		out.writeByte(8);
		out.writeShort(b.length);
		out.write(b);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
