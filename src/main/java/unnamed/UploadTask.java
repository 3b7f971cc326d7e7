/*
 * Uploads a local file in rounds of XML requests queued through UploadManager. startTransfer
 * queues a request, and send then writes an UPL message whose op follows state2. receive reads the
 * upload id and the server's acknowledged offset from the reply. stop picks the next round: after
 * start it opens the file, skips to the offset and switches to send rounds, reattaching until the
 * offset reaches the file size. flush copies the bytes announced by the send header, at most 95000
 * per round.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class UploadTask extends FileTransfer {
	private static final byte[] UPL_OPEN = "<UPL v=\"1\" op=\"".getBytes();
	private static final byte[] START_OP = "start".getBytes();
	private static final byte[] SEND_OP = "send".getBytes();
	private static final byte[] CANCEL_OP = "cancel".getBytes();
	private static final byte[] OP_END = "\">".getBytes();
	private static final byte[] UPL_CLOSE = "</UPL>".getBytes();
	private static final byte[] NAME_OPEN = "<N>".getBytes();
	private static final byte[] NAME_CLOSE = "</N>".getBytes();
	private static final byte[] SIZE_OPEN = "<S>".getBytes();
	private static final byte[] SIZE_CLOSE = "</S>".getBytes();
	private static final byte[] DATE_OPEN = "<D>".getBytes();
	private static final byte[] DATE_CLOSE = "</D>".getBytes();
	private static final byte[] ID_OPEN = "<ID>".getBytes();
	private static final byte[] ID_CLOSE = "</ID>".getBytes();
	private static final byte[] OFFSET_OPEN = "<O>".getBytes();
	private static final byte[] OFFSET_CLOSE = "</O>".getBytes();
	private static final byte[] SENT_SIZE_OPEN = "<SS>".getBytes();
	private static final byte[] SENT_SIZE_CLOSE = "</SS>".getBytes();

	/**
	 * Bytes owed in the current send round: set by send from the remaining size, capped at 95000,
	 * and counted down by flush.
	 */
	private long bytesToSend;
	// 0 = failed, 1 = start, 2 = send, 3 = cancel
	private byte state2 = 0;
	private InputStream fileInput = null;
	/**
	 * Set only when a send round fails with a non-server error; send clears it and shouldRetry
	 * reads it.
	 */
	private boolean retryPending = false;
	private int retryCount = 0;
	
	public UploadTask() {
	}
	
	protected UploadTask(String name) {
		this.name = name;
		readFileInfo();
	}

	public byte getFormat() {
		return 0;
	}

	/**
	 * Reads the size and the modification time in seconds, then closes the file again. A missing
	 * file leaves both values unchanged. A security or I/O failure sets errorCode to -1 or -3,
	 * sets state 5, and sets both values to -1 so that fileExists reports false.
	 */
	private void readFileInfo() {
		if (connection != null) return;
		errorCode = 0;
		try {
			FileConnection conn;
			conn = (FileConnection) Connector.open("file:///" + name, Connector.READ);
			if (conn.exists()) {
				totalSize = conn.fileSize();
				timestamp = conn.lastModified() / 1000L;
			}
			conn.close();
			return;
		}
		catch (SecurityException e) {
			errorCode = -1;
			state = 5;
		}
		catch (IOException e) {
			errorCode = -3;
			state = 5;
		}
		timestamp = -1L;
		totalSize = -1L;
	}

	/**
	 * Compares the open file's existence and size with the start values, and its timestamp too
	 * when a nonzero one is reported; a read error counts as changed.
	 */
	private boolean isFileChanged() {
		boolean changed;
		try {
			changed = connection.exists() && (totalSize == connection.fileSize());
			if (changed) {
				long ts = connection.lastModified() / 1000L;
				if (ts != 0L) changed &= timestamp == ts;
			}
		}
		catch (IOException e) {
			return true;
		}
		return !changed;
	}

	private void closeStreams() {
		if (fileInput != null) {
			try {
				fileInput.close();
				fileInput = null;
			}
			catch (IOException e) {}
		}
		if (connection != null) {
			try {
				connection.close();
				connection = null;
			}
			catch (IOException e) {}
		}
	}

	public boolean fileExists() {
		return totalSize != -1L;
	}

	/**
	 * A task in state 3 queues a cancel round instead of a start. The upload id is reset to 0,
	 * which a start reply must replace with a positive id.
	 */
	protected synchronized void startTransfer() {
		if (state == 3) state2 = 3;
		else {
			setState((byte) 2);
			state2 = 1;
		}
		uploadId = 0;
		retryPending = false;
		request = UploadManager.addTask("fupl", 0, this);
	}

	protected synchronized void onDone() {
		if (request != null) {
			request.release();
			request = null;
		}
		closeStreams();
	}

	public void handleError(Throwable e) {
		if (e instanceof ServerErrorException || e instanceof ConnectionNotFoundException) {
			errorCode = -4;
		}
		else {
			errorCode = -2;
		}
		setState((byte) 5);
	}

	public void start() {
		request.attach(this);
	}

	public void send(OutputStream out) throws IOException {
		retryPending = false;
		out.write(UPL_OPEN);
		if (state2 == 2) {
			// For example, a 200000-byte file with 150000 bytes done asks for 50000; with none
			// done it asks for 95000, leaving the rest for later rounds.
			bytesToSend = totalSize - bytesDone;
			if (bytesToSend > 95000L) {
				bytesToSend = 95000L;
			}
			out.write(SEND_OP);
			out.write(OP_END);
			out.write(ID_OPEN);
			out.write(Integer.toString(uploadId).getBytes());
			out.write(ID_CLOSE);
			out.write(OFFSET_OPEN);
			out.write(String.valueOf(bytesDone).getBytes());
			out.write(OFFSET_CLOSE);
			out.write(SENT_SIZE_OPEN);
			out.write(String.valueOf(bytesToSend).getBytes());
			out.write(SENT_SIZE_CLOSE);
		}
		else {
			// Start and cancel rounds identify the file by escaped name, size and timestamp rather
			// than by upload id and offset.
			if (state2 == 3) out.write(CANCEL_OP);
			else if (state2 == 1) out.write(START_OP);
			out.write(OP_END);
			out.write(NAME_OPEN);
			// Ampersands are escaped first so the entities added for the angle brackets are not
			// escaped again.
			out.write(StringUtil.replace(StringUtil.replace(StringUtil.replace(name, "&", "&amp;"),
					"<", "&lt;"), ">", "&gt;").getBytes(charset));
			out.write(NAME_CLOSE);
			out.write(SIZE_OPEN);
			out.write(String.valueOf(totalSize).getBytes());
			out.write(SIZE_CLOSE);
			out.write(DATE_OPEN);
			out.write(String.valueOf(timestamp).getBytes());
			out.write(DATE_CLOSE);
		}
		out.write(UPL_CLOSE);
	}

	/**
	 * Unlike handleError, it marks only failures during a send round for retry, and never server
	 * errors.
	 */
	public void handleFailure(Throwable e) {
		if (e instanceof ServerErrorException) {
			errorCode = -4;
		}
		else {
			errorCode = -2;
			retryPending = state2 == 2;
		}
		setState((byte) 5);
	}

	/**
	 * A nonzero server code ends the task, with code 2 mapped to -5, and cancel replies are not
	 * parsed. Otherwise the ID element, read only after a start, supplies the upload id. The O
	 * element supplies the server's offset, which becomes bytesDone.
	 */
	public void receive(InputStream in) throws IOException {
		super.receive(in);
		if (serverCode != 0) {
			state2 = 0;
			errorCode = (serverCode == 2) ? -5 : -2;
			setState((byte) 5);
			return;
		}
		if (state2 == 3) return;

		String tag = null;
		boolean error = false;
		long value = -1L;
		try {
			for (int event = parser.next();
				 event != 1; event = parser.next()) {
				if (event == 2)
					tag = parser.getName();
				else if (event == 4) {
					String s = parser.getValue();
					if (state2 == 1 && tag.equals("ID"))
						uploadId = Integer.parseInt(s);
					else if (tag.equals("O")) value = Long.parseLong(s);
				}
			}
			if (state2 == 1 && uploadId <= 0) error = true;
			// An absent offset leaves value at -1, so every parsed reply must carry an offset
			// between 0 and the file size.
			if (value < 0 || value > totalSize) {
				error = true;
			}
			else bytesDone = value;
		}
		catch (NumberFormatException nfe) {
			error = true;
		}
		finally {
			if (error) {
				state2 = 0;
				errorCode = -2;
				setState((byte) 5);
			}
		}
	}

	public void stop() {
		if (state2 == 3) {
			scheduler.onTransferCancelled(this);
			return;
		}
		if (state2 != 0) {
			if (state2 == 2) {
				scheduler.notifyTransfer(this, (byte) 10);
				retryCount = 0;
			}
			// The server's offset reaching totalSize completes the upload with state 4.
			if (bytesDone == totalSize) {
				setState((byte) 4);
				return;
			}
			if (scheduler.isPaused() || state == 1) {
				scheduler.onTransferDone(this);
				return;
			}
			// State 3 turns the next round into a cancel and closes the file first.
			if (state == 3) {
				state2 = 3;
				closeStreams();
			}
			try {
				if (state2 == 1) {
					state2 = 2;
					connection = (FileConnection)
								 Connector.open("file:///" + name, Connector.READ);
					fileInput = connection.openInputStream();
					// A short skip means the file no longer holds the acknowledged bytes, so the
					// upload is aborted.
					if (bytesDone > 0 && fileInput.skip(bytesDone) != bytesDone) {
						state2 = 0;
					}
				}
				// Checked before every send round, so a file edited between rounds stops the
				// upload.
				if (state2 == 2 && isFileChanged()) {
					state2 = 0;
				}
			}
			catch (IOException e) {
				state2 = 0;
			}
			catch (SecurityException e) {
				state2 = 0;
				errorCode = -1;
			}
			if (state2 != 0) request.attach(this);
		}
		// Any path that cleared state2 without setting its own code reports -3.
		if (state2 == 0) {
			if (errorCode == 0) errorCode = -3;
			setState((byte) 5);
		}
	}

	public boolean isConnected() {
		return state2 == 2;
	}

	/**
	 * Copies in reads of at most 10000 bytes; for example, 25000 owed gives reads of up to 10000,
	 * 10000 and 5000. End of data before the count is reached throws, failing the round.
	 */
	public void flush(OutputStream out) throws IOException {
		int count;
		byte[] buffer = new byte[10000];
		while (bytesToSend > 0) {
			count = (int) (bytesToSend > 10000L ? 10000L : bytesToSend);
			int read = fileInput.read(buffer, 0, count);
			if (read <= 0) throw new IOException();
			out.write(buffer, 0, read);
			bytesToSend -= read;
		}
	}

	/**
	 * Counts the attempt while checking, so at most two retries follow consecutive failures; stop
	 * resets the count after each completed send round.
	 */
	protected boolean shouldRetry() {
		return retryPending && ++retryCount <= 2;
	}
}
