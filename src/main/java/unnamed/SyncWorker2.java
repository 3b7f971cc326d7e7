/*
 * Runs on its own thread to open a chat session for a ChatForm with a remote device and send the
 * chat request. It suspends Bluetooth scanning, then makes up to 5 attempts, waiting 1.5 seconds
 * on the form's connect-thread object between failures so that a notify can end the wait early.
 * Clearing the form's connecting flag cancels the work; at the end a cancelled run closes any
 * session it opened, and a run that used all 5 attempts reports failure.
 */
package unnamed;

import java.io.IOException;

class SyncWorker2 extends Thread
{
  private final String serviceId;
  private final ChatForm client;
  private final DeviceBase device;

  SyncWorker2(ChatForm client, DeviceBase device, String serviceId)
  {
    this.client = client;
    this.device = device;
    this.serviceId = serviceId;
  }

  // Tries up to 5 times to open the session and send the chat request, pausing between attempts.
  public void run()
  {
    boolean requestSent = false;
    int i = 0;
    BluetoothScanner.getInstance().suspend();
    // Every catch below increments the counter, so the loop ends after success, cancellation or 5
    // failures.
    while ((this.client.connecting) && (!requestSent) && (i < 5))
    {
      try
      {
        ChatForm.assignSession(this.client, this.device.openConnection(this.serviceId));
        ChatForm.getSession(this.client).addListener(this.client);
        try
        {
          ChatForm.getSession(this.client).send(new ChatRequestMessage(RemoteBtDevice.getLocalName(), RemoteBtDevice.getLocalName(), ProfileStore.getInstance().readPleexId()));
          // Chat state 1 is set only after a successful send, and the final check tests for it.
          ChatForm.setChatState(this.client, (short)1);
          requestSent = true;
        }
        catch (IOException e)
        {
          i++;
          // A send failure closes the session that was just opened before the next attempt.
          if (ChatForm.getSession(this.client) != null)
            ChatForm.disconnectSession(this.client, ChatForm.getSession(this.client), false);
        }
      }
      catch (IOException e)
      {
        ChatForm.assignSession(this.client, null);
        i++;
      }
      catch (BtException e)
      {
        ChatForm.assignSession(this.client, null);
        i++;
      }
      catch (HandshakeException e)
      {
        ChatForm.assignSession(this.client, null);
        i++;
      }
      catch (Throwable e)
      {
        ChatForm.assignSession(this.client, null);
        i++;
      }
      if ((this.client.connecting) && (!requestSent) && (i < 5))
        synchronized (ChatForm.getConnectThread(this.client))
        {
          try
          {
            // An InterruptedException is ignored and the loop simply checks its condition again.
            ChatForm.getConnectThread(this.client).wait(1500L);
          }
          catch (InterruptedException e)
          {
          }
        }
    }
    if ((this.client.connecting) && (!requestSent) && (i >= 5))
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
    // If the user cancelled after the request went out, the opened session is closed; otherwise
    // connecting is cleared to mark the attempt finished.
    if (!this.client.connecting)
    {
      if (requestSent)
        ChatForm.disconnectSession(this.client, ChatForm.getSession(this.client), false);
    }
    else
    {
      this.client.connecting = false;
    }
  }
}
