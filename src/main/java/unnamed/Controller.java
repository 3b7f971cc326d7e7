package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;

/**
 * Accepts incoming chats: listens on the chat service, and when a peer's chat request
 * arrives on a new link, opens the chat form on it and answers OK, or answers with a
 * ChatCloseMessage (then closes the link) while a chat is already going on.
 */
public class Controller implements ConnectionListener, ChannelListener {
	private static final String SERVICE = "d3643ad2fe2011db8be00018f3b3887c";

	private static Controller instance;

	private PleexMedia media;

	/**
	 * Registers with ChatManager to hear when links open or close.
	 */
	private Controller() throws UploadException {
		ChatManager.getInstance().addListener(this);
	}

	public static synchronized Controller getInstance() throws UploadException {
		if (instance == null)
			instance = new Controller();
		return instance;
	}

	public void setMedia(PleexMedia media) {
		this.media = media;
	}

	// a peer opened a chat link: wait for its request
	public void onLinkOpened(DeviceBase device, String serviceId) {
		// Links of other services are left alone.
		if (!SERVICE.equals(serviceId))
			return;
		Channel link = device.getConnection(serviceId);
		if (link != null)
			link.addListener(this);
	}

	// an accepted chat link was closed
	public void onLinkClosed(DeviceBase device, String serviceId) {
		if (!SERVICE.equals(serviceId))
			return;
		Channel link = device.getConnection(serviceId);
		if (link != null)
			link.removeListener(this);
	}

	public boolean handleMessage(Channel channel, DataRecord message) {
		// Other messages are left for other listeners or for receive().
		if (!(message instanceof ChatRequestMessage))
			return false;
		ChatRequestMessage request = (ChatRequestMessage) message;

		AppContext2 app = AppContext2.getInstance();
		ChatForm form = (ChatForm) app.screens.getScreen((byte) 8);
		try {
			// A busy user still answers the peer; returning true keeps the request from other
			// listeners.
			if (form.isChatActive()) {
				// busy: the link is closed once the refusal is out (onCloseMessage)
				channel.send(new ChatCloseMessage());
				return true;
			}

			// From here the form owns the link, and this controller handles no later message on
			// it.
			channel.removeListener(this);
			form.setConnection(channel.getRemoteDevice());
			form.setSession(channel);
			form.setPeerName(request.getName());
			form.setInviteId(String.valueOf(request.getUserId()));
			form.startChat();
			channel.send(new OKMessage());
		} catch (IOException e) {
			// A link that cannot be answered is closed, and true still keeps the request from
			// other listeners.
			closeQuietly(channel);
			return true;
		}

		// the application may be in the background
		if (media != null)
			media.resumeRequest();
		Displayable current = MainCanvas2.getCurrent(app.getDisplay());
		// The current screen is pushed so that leaving the chat returns to it; the form itself is
		// never pushed.
		if (current != null && current != form)
			app.screens.pushScreen(current);
		MainCanvas2.show(app.getDisplay(), form);
		return true;
	}

	public void onCloseMessage(Channel channel, DataRecord message) {
		// Only the refusal closes the link once it is sent; after OK the link stays open for the
		// chat.
		if (message instanceof ChatCloseMessage)
			closeQuietly(channel);
	}

	public void onSendFailed(Channel channel, DataRecord message, Exception error) {
		closeQuietly(channel);
	}

	public void onReceiveFailed(Channel channel, Throwable error) {
		closeQuietly(channel);
	}

	private void closeQuietly(Channel channel) {
		channel.removeListener(this);
		try {
			channel.close();
		} catch (IOException e) {
		}
	}
}
