/*
 * Process-wide singleton holding the app id, the secret as bytes, the host, a fixed language and
 * the TransferManager, plus a request queue, a timer and a list of TimedRequests. init must run
 * once before any static getter, because getInstance throws while no instance exists and a second
 * init throws too. destroy cancels the queue and the timer, saves the transfer manager and clears
 * the instance, after which init can run again. addTask and addTaskWithCallback register a new
 * TimedRequest and start or attach it on the given connection. findTaskById and removeTask look it
 * up and drop it.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

public class UploadManager {

	private static UploadManager instance;

	private int appId;
	private byte[] secret;
	private String host;
	private final String language = "fr";
	private TransferManager backupManager;

	private RequestQueue taskQueue = new RequestQueue();
	private final Vector tasks = new Vector();

	private final Timer timer = new Timer();

	private UploadManager(int appId, String secret, String host) {
		this.appId = appId;
		// String.getBytes uses the platform's default encoding, so the stored bytes depend on the
		// device charset.
		this.secret = secret.getBytes();
		this.host = host;
	}

	protected static UploadManager getInstance() {
		if (instance == null)
			throw new RuntimeException("PleexData not initialized!");
		return instance;
	}

	public static void setAppId(int appId) {
		UploadManager.getInstance().appId = appId;
	}

	public static void setSecret(String secret) {
		UploadManager.getInstance().secret = secret.getBytes();
	}

	protected static int getAppId() {
		return UploadManager.getInstance().appId;
	}

	protected static byte[] getSecret() {
		return UploadManager.getInstance().secret;
	}

	protected static String getLanguage() {
		return UploadManager.getInstance().language;
	}

	protected static String getHost() {
		return UploadManager.getInstance().host;
	}

	public static TransferManager getBackupManager() {
		return UploadManager.getInstance().backupManager;
	}

	protected RequestQueue getTaskQueue() {
		return taskQueue;
	}

	protected Timer getTimer() {
		return timer;
	}

	public static synchronized void init(int appId, String secret, String host) {
		if (instance != null)
			throw new RuntimeException("PleexData already initialized!");

		instance = new UploadManager(appId, secret, host);
		// The TransferManager is attached only after the instance is assigned, so it is in place
		// before init returns.
		instance.backupManager = TransferManager.getInstance();
	}

	/**
	 * Does nothing if init never ran. The order matters: the queue and timer are stopped before
	 * the transfer manager is saved and released.
	 */
	public static void destroy() {
		if (instance == null)
			return;
		instance.taskQueue.cancelAll();
		instance.taskQueue = null;
		instance.timer.cancel();
		instance.backupManager.save();
		instance.backupManager = null;
		instance = null;
	}

	/**
	 * The task is added to the list before begin runs, so findTaskById can already find it while
	 * it starts.
	 */
	public static synchronized TimedRequest addTask(String service, int destinationId, Connection conn) {
		UploadManager instance = UploadManager.getInstance();
		TimedRequest task = new TimedRequest(service, destinationId);
		instance.tasks.addElement(task);
		task.begin(conn);
		return task;
	}

	public static synchronized void addTaskWithCallback(String service, int destinationId, Connection conn) {
		UploadManager instance = UploadManager.getInstance();
		TimedRequest task = new TimedRequest(service, destinationId);
		instance.tasks.addElement(task);
		task.attach(conn);
	}

	/**
	 * Ids of 0 or below are never searched and give null. Otherwise the first registered task with
	 * that id is returned, or null.
	 */
	protected static synchronized TimedRequest findTaskById(int requestId) {
		if (requestId > 0) {
			UploadManager instance = UploadManager.getInstance();
			int count = instance.tasks.size();
			for (int i = 0; i < count; ++i) {
				TimedRequest task = (TimedRequest) instance.tasks.elementAt(i);
				if (task.getRequestId() == requestId)
					return task;
			}
		}
		return null;
	}

	protected static synchronized void removeTask(TimedRequest task) {
		UploadManager instance = UploadManager.getInstance();
		instance.tasks.removeElement(task);
	}
}
