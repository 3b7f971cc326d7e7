/*
 * Chat screen for a text conversation with a nearby device over a Channel for one fixed service
 * id. With no invite id it starts the connection itself on a SyncWorker2 thread and becomes fully
 * active when an OKMessage arrives. With an invite id it joins the session passed in through
 * setSession. Incoming ChatMessages scroll through five text lines, newest on top. Close messages
 * and send or receive failures all go through disconnect, which detaches the listeners, closes the
 * channel and resumes the Bluetooth scanner. The setters are read by startChat, and the static
 * accessors let the connecting thread read and change the session, the state and the thread.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ChatForm extends ItemForm implements ChannelListener, ConnectionListener, CommandListener {

    private final Command quitCommand = new Command("Quit", Command.SCREEN, 1);
    private final Command sendCommand = new Command("Send", Command.SCREEN, 0);
    private final Command helpCommand = new Command("Help", Command.SCREEN, 1);
    private AppContext2 app;
    private final TextItem line1;
    private final TextItem line2;
    private final TextItem line3;
    private final TextItem line4;
    private final TextItem line5;
    private final TextField inputField;
    private final StringBuffer messageBuffer = new StringBuffer();
    private DeviceBase connection;
    private String inviteId;
    private Callback peerProfile = null;
    private String peerName;
    private Channel session;
    private Displayable nextScreen;
    /**
     * State 2 means the chat is established, and only then are incoming ChatMessages shown;
     * disconnect resets it to 0.
     */
    private short chatState = 0;
    private boolean chatActive = false;
    private Thread connectThread;
    /**
     * Set while SyncWorker2 is connecting; quitting during that time clears it and notifies the
     * worker thread.
     */
    boolean connecting;

    public ChatForm() {
        super("Chat", StyleRegistry.chatFormStyle);
        app = AppContext2.getInstance();
        line1 = new TextItem("", "");
        line2 = new TextItem("", "");
        line3 = new TextItem("", "");
        line4 = new TextItem("", "");
        line5 = new TextItem("", "");
        // The input field is added first so it sits above the five history lines.
        inputField = new TextField("", "", 400, 0);
        addItem(inputField);
        addItemWithStyle(line1, StyleRegistry.stringItemTextStyle);
        addItemWithStyle(line2, StyleRegistry.stringItemTextStyle);
        addItemWithStyle(line3, StyleRegistry.stringItemTextStyle);
        addItemWithStyle(line4, StyleRegistry.stringItemTextStyle);
        addItemWithStyle(line5, StyleRegistry.stringItemTextStyle);
        setCommandListener(this);
    }


    /**
     * All three commands are removed first so that the ones added next are not duplicated,
     * whichever branch runs.
     */
    protected void startChat() {
        removeCommand(sendCommand);
        removeCommand(helpCommand);
        removeCommand(quitCommand);
        // No invite id means this side starts the chat: only Help and Quit are offered until an
        // OKMessage arrives, and the peer name falls back to the device's friendly name when no
        // profile is set.
        if (inviteId == null) {
            if (connection != null)
                connection.addListener(this);
            addCommand(helpCommand);
            addCommand(quitCommand);
            if (peerProfile != null) {
                peerName = peerProfile.getFirstValue();
            } else {
                peerName = connection.getFriendlyName();
            }


            setTitle("Connection in progress....");
            connectAsync(connection, "d3643ad2fe2011db8be00018f3b3887c");
        } else if (session != null) {

            connection.addListener(this);
            session.addListener(this);

            addCommand(sendCommand);
            addCommand(helpCommand);
            addCommand(quitCommand);
            chatState = 2;
            setTitle(new StringBuffer().append("Chat with ").append(peerName).toString());

        } else
            return;
        // Reached only by the two branches above; with an invite id but no session the method
        // returns early and the fields keep their text.
        chatActive = true;
        inputField.setText("");
        line1.setText("");
        line2.setText("");
        line3.setText("");
        line4.setText("");
        line5.setText("");


    }


    protected void setSession(Channel session) {
        this.session = session;
    }

    protected void setConnection(DeviceBase connection) {
        this.connection = connection;
    }

    protected void setPeerProfile(Callback peerProfile) {
        this.peerProfile = peerProfile;
    }

    protected void setInviteId(String inviteId) {
        this.inviteId = inviteId;
    }

    protected Displayable asDisplayable() {
        return this;
    }


    protected void setPeerName(String peerName) {
        this.peerName = peerName;
    }


    /**
     * Only closures of the chat service matter; the channel is looked up on the device and torn
     * down with the error alert.
     */
    public void onLinkClosed(DeviceBase device, String serviceId) {
        if (!"d3643ad2fe2011db8be00018f3b3887c".equals(serviceId))
            return;
        Channel chatChannel = null;
        chatChannel = device.getConnection(serviceId);

        disconnect(chatChannel, true);

    }


    public void onLinkOpened(DeviceBase device, String serviceId) {
        if (!"d3643ad2fe2011db8be00018f3b3887c".equals(serviceId))
            return;
        if (peerProfile != null) {
            peerProfile.addChat("Chat");
        }

    }


    /**
     * Shifts every line down one and drops the old line5, so the five lines always hold the latest
     * five entries with the newest in line1.
     */
    private void pushHistory(String line) {
        line5.setText(line4.getText());
        line4.setText(line3.getText());
        line3.setText(line2.getText());
        line2.setText(line1.getText());
        line1.setText(line);
    }


    /**
     * session is cleared before the thread starts, so the worker can store the new channel through
     * assignSession.
     */
    protected void connectAsync(DeviceBase device, String serviceId) {
        final DeviceBase target = device;
        final String id = serviceId;
        session = null;
        connecting = true;
        connectThread = new SyncWorker2(this, target, id);
        connectThread.start();
    }


    public void onCloseMessage(Channel chatChannel, DataRecord message) {
        if (message instanceof ChatCloseMessage)
            disconnect(chatChannel, false);
        return;
    }


    /**
     * Returns true when the message was handled; only types other than close, OK and chat messages
     * return false. A ChatMessage that arrives before state 2 is consumed without being shown.
     */
    public boolean handleMessage(Channel chatChannel, DataRecord message) {
        if (message instanceof ChatCloseMessage) {
            pushHistory("The connection has been interrupted.\nTry again later.");
            disconnect(chatChannel, false);
            showAlert("Chat ended.", new StringBuffer().append(peerName).append(" has left the chat.").toString());
            return true;
        }
        // The commands are removed and added again so that Send comes first, followed by Quit and
        // Help.
        if (message instanceof OKMessage) {
            chatState = 2;
            setTitle(new StringBuffer().append("Chat with ").append(peerName).toString());
            removeCommand(quitCommand);
            removeCommand(helpCommand);
            addCommand(sendCommand);
            addCommand(quitCommand);
            addCommand(helpCommand);
            return true;
        }
        if (!(message instanceof ChatMessage)) {
            return false;
        } else {
            if (chatState == 2) {
                ChatMessage textMessage = (ChatMessage) message;
                // The buffer is reused for every line and emptied afterwards: peer name "P" and
                // text "hi" give "P:hi".
                messageBuffer.append(peerName);
                messageBuffer.append(":");
                messageBuffer.append(textMessage.getText());
                pushHistory(messageBuffer.toString());
                messageBuffer.delete(0, messageBuffer.length());
                return true;
            } else {
                return true;
            }
        }
    }


    /**
     * Any send failure ends the chat and shows the error alert through disconnect.
     */
    public void onSendFailed(Channel channel, DataRecord message, Exception connectException) {
        pushHistory("Impossible to send the message");
        disconnect(channel, true);
    }


    public void onReceiveFailed(Channel channel, Throwable receiveException) {
        pushHistory("Impossible to receive the message");
        disconnect(channel, true);
    }


    public void commandAction(Command command, Displayable nextDisplayable) {

        if (command == helpCommand) {
            // The chat screen is pushed first so the help screen has it beneath it on the stack.
            app.screens.pushScreen(this);
            nextScreen = app.screens.getScreen((byte) 13);
            ((HelpScreen) nextScreen).setText("Select your correspondent in the list of nearby Pleexers by moving around using the up and down keys of your telephone or its joystick then by hitting your phone's 'Select' key or by choosing 'Menu' then 'Select'.\nWhen you have selected your correspondent, type in your text like a traditional Text then hit send.");
            ((HelpScreen) nextScreen).showHelp();
            MainCanvas2.show(app.getDisplay(), nextScreen);
        }

        if (command == quitCommand) {
            // With a session, quitting only sends a ChatCloseMessage; it does not close the
            // channel here.
            if (session != null) {
                ChatCloseMessage message = new ChatCloseMessage();
                try {
                    session.send(message);
                } catch (IOException ex) {
                    KeyRelay.reportError((short) 17);
                }
            } else {
                // Without a session, a pending connect is stopped by clearing connecting; notify
                // needs the monitor of connectThread, hence the synchronized block.
                if (connecting) {
                    connecting = false;
                    synchronized (connectThread) {
                        connectThread.notify();
                    }
                }
                connection.removeListener(this);
            }
            chatActive = false;
            peerProfile = null;
            app.screens.showPrevious();
        }

        if (command == sendCommand) {
            try {
                // If sending fails, an error code is reported and the text stays in the field
                // instead of going into the history.
                session.send(new ChatMessage(inputField.getText()));
            } catch (IOException ex) {
                KeyRelay.reportError((short) 16);
                return;
            }

            pushHistory(new StringBuffer().append("Me: ").append(inputField.getText()).toString());
            inputField.setText("");
        }
    }

    public boolean isChatActive() {
        return chatActive;
    }

    /**
     * Errors while closing are ignored, so the form is reset in every case: scanner resumed, Send
     * removed, session cleared and state 0. The parameter hides the connection field.
     */
    private void disconnect(Channel connection, boolean errorForward) {
        try {
            if (connection != null) {
                connection.removeListener(this);
                connection.getRemoteDevice().removeListener(this);
                connection.close();
            }
        } catch (IOException ex) {
        }

        BluetoothScanner.getInstance().resume();
        setTitle("Not connected ");
        removeCommand(sendCommand);
        session = null;
        chatState = 0;
        if (errorForward)
            showAlert("Error", "The connection has been interrupted.\nTry again later.");
    }

    private void showAlert(String title, String message) {

        // Screen id 23 is cast to the shared Alert. It is made non-cancelable, and this form is
        // pushed on the screen stack before the alert is shown.
        Alert alert = (Alert) app.screens.getScreen((byte) 23);
        alert.setMessage(message);
        if (title != null)
            alert.setTitle(title);
        else
            alert.setTitle("Error");
        alert.setCancelable(false);
        alert.show();

        app.screens.pushScreen(this);

        MainCanvas2.show(app.getDisplay(), alert);
    }

    // accessors for the connecting thread (SyncWorker2)

    static Channel getSession(ChatForm form) {
        return form.session;
    }

    /**
     * Returns the stored value, as the assignment expression does.
     */
    static Channel assignSession(ChatForm form, Channel session) {
        return form.session = session;
    }

    static Thread getConnectThread(ChatForm form) {
        return form.connectThread;
    }

    static short getChatState(ChatForm form) {
        return form.chatState;
    }

    static short setChatState(ChatForm form, short chatState) {
        return form.chatState = chatState;
    }

    static void disconnectSession(ChatForm form, Channel connection, boolean errorForward) {
        form.disconnect(connection, errorForward);
    }

    static void showAlertFor(ChatForm form, String title, String message) {
        form.showAlert(title, message);
    }
}
