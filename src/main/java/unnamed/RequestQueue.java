/*
 * Numbers each registered request with an increasing id starting at 1, wraps it in an uploader,
 * keeps it listed and starts it asynchronously. unregister drops an uploader and cancelAll cancels
 * every listed one, all synchronized on the queue.
 */
package unnamed;

import java.util.Vector;

/**
 * Keeps track of pending requests, each numbered and started on registration.
 */

public class RequestQueue {

	private int nextId = 0;
	private final Vector entries = new Vector();

	protected RequestQueue() {
	}

	protected synchronized void register(TimedRequest request) {
		request.setRequestId(++nextId);
		MultipartUploader pair = new MultipartUploader(request);
		entries.addElement(pair);
		pair.startAsync();
	}

	protected synchronized void unregister(MultipartUploader pair) {
		entries.removeElement(pair);
	}

	protected synchronized void cancelAll() {
		int size = entries.size();
		for (int i = 0; i < size; ++i) {
			((MultipartUploader) entries.elementAt(i)).cancel();
		}
	}
}
