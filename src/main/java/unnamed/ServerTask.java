package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.lcdui.Display;

/**
 * A job done by the server (registration, address book backup and restore,
 * abuse report, points): shows a progress screen, sends the request once the
 * session is granted, reads the reply and ends with a success or failure alert.
 * Subclasses write the request in send() and read the reply in receive(),
 * after calling super.receive() which sets resultCode.
 */
public abstract class ServerTask implements Connection
{
	private static final String TRANSMISSION_FAILED = "Transmission has failed.\nCheck that your telephone is correctly set to access the data network (Wap/Internet).";

	protected String service;
	protected String progressText;
	protected String failureTitle;
	protected String successMessage;
	protected String successTitle;
	/** Failure text; null when none. */
	protected String message = null;
	/** 0 for an OK reply, the e of a NOK reply, -1 for anything else. */
	protected int resultCode = -1;
	protected XmlReader parser = null;
	protected AppContext2 app;
	protected Display display;
	/** Requests sent for this run of the task; 0 once it has ended. */
	protected int step = 0;
	protected WaitScreen progressDisplay = null;
	protected TimedRequest job = null;

	protected ServerTask(String service, String progressText, String failureTitle, String successMessage, String successTitle)
	{
		this.service = service;
		this.progressText = progressText;
		this.failureTitle = failureTitle;
		this.successMessage = successMessage;
		this.successTitle = successTitle;
		app = AppContext2.getInstance();
		display = app.getDisplay();
	}

	/**
	 * Shows the progress screen and queues the request. Synchronized with
	 * start() and handleError(): the request's thread may call them before
	 * addTask has returned the job.
	 */
	public synchronized void execute() throws IOException
	{
		// Reset so that the same task can be run again.
		message = null;
		resultCode = -1;
		step = 1;
		progressDisplay = (WaitScreen) app.screens.getScreen((byte) 26);
		progressDisplay.addLabelCommand(progressText);
		MainCanvas2.show(display, progressDisplay);
		// job stays null until addTask returns; start and handleError use it only under this
		// object's lock, which execute holds until then.
		job = UploadManager.addTask(service, 0, this);
	}

	/** The session is granted: send the request. */
	public synchronized void start()
	{
		job.attach(this);
	}

	/** Writes the request. */
	public abstract void send(OutputStream os) throws IOException;

	/** Reads the reply up to its root tag, which sets resultCode; the parser stays on the root tag. */
	public void receive(InputStream is) throws IOException
	{
		parser = new XmlReader(new InputStreamReader(is, UtfEncoding.getEncoding()));
		resultCode = -1;
		// Events are skipped until 2 or 1. Only event 2 is read as the root tag, so reaching 1
		// first leaves resultCode at -1.
		int event = parser.next();
		while (event != 2 && event != 1)
			event = parser.next();
		if (event == 2)
		{
			// A root tag other than OK or NOK also leaves resultCode at -1.
			if (parser.getName().equals("OK"))
				resultCode = 0;
			else if (parser.getName().equals("NOK"))
			{
				try
				{
					// A missing or non-numeric e attribute makes parseInt throw, and resultCode
					// stays -1.
					resultCode = Integer.parseInt(parser.getAttribute("e"));
				}
				catch (NumberFormatException e)
				{
					resultCode = -1;
				}
			}
		}
	}

	public void stop()
	{
		// a follow-up request (next page, retry) keeps the job
		if (job.getRequestId() == 0)
			job.release();
	}

	public synchronized void handleError(Throwable t)
	{
		// A transmission error always shows the fixed network text, whatever resultCode holds.
		job.release();
		message = TRANSMISSION_FAILED;
		showError();
	}

	public void handleFailure(Throwable t)
	{
		// Failures are handled exactly like errors.
		handleError(t);
	}

	public boolean isConnected()
	{
		return false;
	}

	public void flush(OutputStream os) throws IOException
	{
		os.flush();
	}

	/** Ends the task: failure alert if the server refused or a failure text is set, else success alert. */
	public void finish()
	{
		// A failure text set by a subclass while reading overrides an OK reply.
		if (resultCode != 0 || message != null)
			showError();
		else
			complete();
	}

	public void complete()
	{
		step = 0;
		showAlert(successTitle, successMessage);
	}

	public void showError()
	{
		// Both endings set step back to 0, marking the task as ended.
		step = 0;
		if (message == null)
			message = "The server could not carry out the request (error " + resultCode + ").";
		showAlert(failureTitle, message);
	}

	/** Skips the element the parser is on. */
	public void skipElement() throws IOException
	{
		parser.skip();
	}

	/** Sends the next request of the same task (next page, next batch, retry). */
	public void continueWithNextList()
	{
		// step counts the requests sent in this run; the first one, from execute, is 1.
		step++;
		job.attach(this);
	}

	private void showAlert(String title, String text)
	{
		Alert alert = (Alert) app.screens.getScreen((byte) 23);
		alert.setTitle(title);
		alert.setMessage(text);
		alert.show();
		MainCanvas2.show(display, alert);
	}
}
