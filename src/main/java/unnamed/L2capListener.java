/*
 * Runs an L2CAP server for one service UUID on a background thread and reports accepted links to
 * registered ConnectionListener objects. getInstance keeps one listener per UUID in a static
 * table; the first one created is primary and switches the local device to general discoverable
 * mode before its notifier opens. The constructor blocks until run has tried to open the notifier
 * and throws UploadException if that failed. Each accepted connection is wrapped, registered on
 * its remote device and passed to SessionRegistry; rejected links are closed, and the rest are
 * announced through notifyAccepted. stop clears the running flag and hands the notifier to a
 * ConnectionCloser thread.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

public class L2capListener implements Runnable{

    /**
     * Maps UUID strings to their listener; in this class only getInstance adds to it, and it does
     * so while holding the class lock.
     */
    protected static final Hashtable instances = new Hashtable();

	protected Thread thread;
	protected boolean running,started;

	protected L2CAPConnectionNotifier notifier=null;
	protected String uuid;
	protected String serviceName;
	protected Throwable error;
	protected boolean primary;

	protected Vector listeners;
	protected boolean closing = false;
	/**
	 * The discoverable mode read from the device before the primary listener switched it to GIAC.
	 */
	protected int savedDiscoverable;

    private L2capListener(String uuid,String serviceName,boolean primary) throws UploadException{
        running = true;
        started = false;

        listeners = new Vector();
        clients = new Vector();

        this.uuid = uuid;
        this.serviceName = serviceName;
        this.primary = primary;

        thread = new Thread(this);

        // wait until the listener thread has tried to open the notifier
        synchronized(this){
            thread.start();
            try{
                this.wait();
            }
            catch(InterruptedException ex){
            }
        }

        // run sets started before it notifies; if the notifier could not be opened, the exception
        // is kept in error and construction fails.
        if(started) return;
        throw new UploadException();
    }

    public static synchronized L2capListener getInstance(String uuid,String serviceName) throws UploadException{
        L2capListener listener = (L2capListener)instances.get(uuid);
        if(listener==null){
            // primary is true only for the first listener added to the table.
            listener = new L2capListener(uuid,serviceName,(instances.size() == 0));
            instances.put(uuid,listener);
        }
        return listener;
    }

	public synchronized void stop(){
		this.running = false;
		Boolean b = new Boolean(true);
		closing = false;
		// Returns early when run never opened a notifier.
		if(notifier==null)
			return;
		Thread t = new ConnectionCloser(this, b);
		synchronized(b){
			t.start();
			try{
				// Returns after at most 5000 ms even if b is never notified, so stop does not
				// block indefinitely on the closer thread.
				b.wait(5000);
			}
			catch(InterruptedException e){}
		}
	}
	public void addListener(ConnectionListener listener){
		synchronized(listeners){
			// Duplicate registrations are ignored, so each listener is called once per event.
			if(!listeners.contains(listener)) listeners.addElement(listener);
		}
	}

	protected void notifyAccepted(RemoteBtDevice device){
		synchronized(listeners){
			// Callbacks run while the listeners lock is held, so addListener from another thread
			// waits until every callback has returned.
			for(Enumeration e = listeners.elements(); e.hasMoreElements();) ((ConnectionListener)e.nextElement()).onLinkOpened(device, uuid);
		}
	}

	protected void notifyClosed(RemoteBtDevice device){
		synchronized(listeners){
			for(Enumeration e = listeners.elements();e.hasMoreElements();) ((ConnectionListener)e.nextElement()).onLinkClosed(device, uuid);
		}
	}

	public void run(){
		int errorCount=0;
		LocalDevice localDevice=null;

		StringBuffer sb = new StringBuffer("btl2cap://localhost").append(':').append(uuid).append(";name=").append(serviceName).append(";authenticate=false").append(";encrypt=false");
		try{

            // The MTU parameter, when the scanner supplies one, is appended after the fixed
            // security options.
            String mtuParam = BluetoothScanner.getInstance().getMtuParam();
            if(mtuParam != null) sb.append(mtuParam);

			localDevice = LocalDevice.getLocalDevice();
			if(primary){
				savedDiscoverable = localDevice.getDiscoverable();
				// The setDiscoverable result is not checked, so the notifier is opened even if the
				// mode could not be changed.
				if(savedDiscoverable==DiscoveryAgent.GIAC){
				}
				else if(!localDevice.setDiscoverable(DiscoveryAgent.GIAC)){
				}
			}
			notifier=(L2CAPConnectionNotifier)Connector.open(sb.toString());
			started = true;
		}
		catch(IOException e){
			started = false;
			error = e;
		}
		catch(Throwable e){
			started = false;
			error = e;
		}
		synchronized(this){
			// Wakes the constructor whether or not the open succeeded; on failure run ends right
			// after this.
			this.notify();
		}
		if(!started){
			return;
		}
		if(localDevice!=null){
			try{
				ServiceRecord record=localDevice.getRecord(notifier);
				if(record!=null){
					// service availability attribute: fully available
					record.setAttributeValue(0x0008,new DataElement(DataElement.U_INT_1,0xFF));
				}
			}
			catch(IllegalArgumentException e){
				// stop() has closed the notifier already
			}
		}

		while(this.running){
			// reopen the notifier after repeated accept failures
			if(errorCount>5){
				try{
					notifier.close();
				}
				catch(IOException ex){
				}
				try{
					notifier=(L2CAPConnectionNotifier)Connector.open(sb.toString());
					errorCount=0;
				}
				catch(IOException e){
					try{
						Thread.sleep(3000);
						continue;
					}
					catch(InterruptedException e1){
					}
				}
			}
			try{
				L2CAPConnection connection = notifier.acceptAndOpen();
				// Any IOException from accepting or setting up the link adds one to errorCount.
				RemoteBtDevice remoteDevice=new RemoteBtDevice(RemoteDevice.getRemoteDevice(connection));

				BluetoothDeviceConnection deviceConnection = new BluetoothDeviceConnection(remoteDevice, uuid, serviceName, true);
				deviceConnection.attachChannel(connection);

				remoteDevice.registerConnection(uuid, deviceConnection);

				try{
					// A true result from register, or a HandshakeException, closes the link
					// registered under uuid and skips notifyAccepted.
					if(SessionRegistry.register(deviceConnection, false)){
						remoteDevice.closeConnection(uuid);
						continue;
					}
				} catch(HandshakeException e)
				{
					remoteDevice.closeConnection(uuid);
					continue;
				}
				notifyAccepted(remoteDevice);

			}
			catch(IOException e)
			{
				errorCount++;
			}
		}

		// Closes the notifier once running is false; a failed close is ignored.
		try{
			if(notifier!=null) notifier.close();
		}
		catch(IOException e){
		}
	}

    protected Vector clients;


}
