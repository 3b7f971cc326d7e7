package unnamed;

import java.io.IOException;

class SyncWorker2 extends Thread
{
  private final String address;
  private final ChatForm client;
  private final DeviceBase connector;

  SyncWorker2(ChatForm paramChatForm, DeviceBase paramDeviceBase, String paramString)
  {
    this.client = paramChatForm;
    this.connector = paramDeviceBase;
    this.address = paramString;
  }

  // Tries up to 5 times to open the session and send the chat request, pausing between attempts.
  public void run()
  {
    boolean bool1 = false;
    int i = 0;
    BluetoothScanner.getInstance().suspend();
    while ((this.client.connecting) && (!bool1) && (i < 5))
    {
      try
      {
        ChatForm.assignSession(this.client, this.connector.openConnection(this.address));
        ChatForm.getSession(this.client).addListener(this.client);
        try
        {
          ChatForm.getSession(this.client).send(new ChatRequestMessage(RemoteBtDevice.getLocalName(), RemoteBtDevice.getLocalName(), ProfileStore.getInstance().readPleexId()));
          ChatForm.setChatState(this.client, (short)1);
          bool1 = true;
        }
        catch (IOException localIOException1)
        {
          i++;
          if (ChatForm.getSession(this.client) != null)
            ChatForm.disconnectSession(this.client, ChatForm.getSession(this.client), false);
        }
      }
      catch (IOException localIOException2)
      {
        ChatForm.assignSession(this.client, null);
        i++;
      }
      catch (BtException localProtocolException)
      {
        ChatForm.assignSession(this.client, null);
        i++;
      }
      catch (HandshakeException localHandshakeException)
      {
        ChatForm.assignSession(this.client, null);
        i++;
      }
      catch (Throwable localThrowable)
      {
        ChatForm.assignSession(this.client, null);
        i++;
      }
      if ((this.client.connecting) && (!bool1) && (i < 5))
        synchronized (ChatForm.getConnectThread(this.client))
        {
          try
          {
            ChatForm.getConnectThread(this.client).wait(1500L);
          }
          catch (InterruptedException localInterruptedException)
          {
          }
        }
    }
    if ((this.client.connecting) && (!bool1) && (i >= 5))
      if (ChatForm.getSession(this.client) == null)
      {
        ChatForm.disconnectSession(this.client, null, false);
        ChatForm.showAlertFor(this.client, null, "Impossible to establish the connection.\nTry again later.");
      }
      else if ((this.client.connecting) && (ChatForm.getChatState(this.client) != 1))
      {
        ChatForm.disconnectSession(this.client, ChatForm.getSession(this.client), false);
        ChatForm.showAlertFor(this.client, null, "Impossible to establish the connection.\nTry again later.");
      }
    if (!this.client.connecting)
    {
      if (bool1)
        ChatForm.disconnectSession(this.client, ChatForm.getSession(this.client), false);
    }
    else
    {
      this.client.connecting = false;
    }
  }
}
