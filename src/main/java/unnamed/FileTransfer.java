/*
 * Abstract base for file transfers run by one scheduler that every instance shares, holding a
 * state byte, byte counts and the server's result code. State changes go through setState, which
 * reports them to the scheduler and makes state 3 final. suspend, resume and cancel act only on
 * transfers the scheduler holds, returning 0 on success and 1 otherwise. Subclasses supply the
 * format and the actual transfer, parse the server reply with receive, and are saved and restored
 * with write and read in matching field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.file.FileConnection;

public abstract class FileTransfer implements Connection, Persistable
{
    protected static final String charset = UtfEncoding.getEncoding();
    /**
     * Static, so setScheduler and every transfer use the same manager; setScheduler only fills it
     * while it is still null.
     */
    protected static TransferManager scheduler = UploadManager.getBackupManager();
    protected String name = null;
    protected String label = null;
    protected long totalSize = -1L;
    protected long timestamp = -1L;
    protected byte state = 0;
    protected int errorCode = 0;
    protected long bytesDone = -1L;
    protected FileConnection connection = null;
    protected TimedRequest request = null;
    protected int uploadId = 0;
    protected int serverCode = -1;
    protected XmlReader parser;
    protected abstract boolean shouldRetry();
    protected void setScheduler(TransferManager scheduler)
    {
        if (this.scheduler == null) this.scheduler = scheduler;
    }
    public byte suspend()
    {
        if (this.scheduler.containsTransfer(this))
        {
            this.setState((byte) 1);
            return 0;
        }
        return 1;
    }
    public byte resume()
    {
        if (this.scheduler.containsTransfer(this))
        {
            if ((this.state == 1) || (this.state == 5))
            {
                this.setState((byte) 0);
                scheduler.startNext();
            }
            return 0;
        }
        return 1;
    }
    /**
     * A transfer whose bytesDone is still -1 is removed from the scheduler outright; one already
     * under way stays listed, and the scheduler moves on to the next.
     */
    public byte cancel()
    {
        if (this.scheduler.containsTransfer(this))
        {
            this.setState((byte) 3);
            if (this.bytesDone == -1L)
                this.scheduler.removeTransfer(this);
            else this.scheduler.startNext();
            return 0;
        }
        return 1;
    }
    public byte getState()
    {
        return this.state;
    }
    public int getServerCode()
    {
        return this.serverCode;
    }
    public int getErrorCode()
    {
        return this.errorCode;
    }
    /**
     * Once the state is 3 no further change is accepted. A new state is reported through
     * notifyTransfer, except state 5, which goes to onTransferError with the current errorCode, so
     * errorCode must be set before calling. onTransferCancelled fires for state 4 even when the
     * state did not change.
     */
    protected void setState(byte state)
    {
        if ((this.state != state) && (this.state != 3))
        {
            this.state = state;
            if (this.state != 5)
                this.scheduler.notifyTransfer(this, this.state);
            else this.scheduler.onTransferError(this, this.errorCode);
        }
        if (this.state == 4)
            this.scheduler.onTransferCancelled(this);
    }
    public String getName()
    {
        return this.name;
    }
    public long getTotalSize()
    {
        return this.totalSize;
    }
    /**
     * Rounds down to a whole percent; for example, 512 of 2048 bytes gives 25, and unknown (-1) or
     * zero progress gives 0.
     */
    public int getProgress()
    {
        if (this.bytesDone <= 0L)
            return 0;
        if (this.bytesDone == this.totalSize) return 100;
        return (int)(((double) this.bytesDone / (double) this.totalSize) * 100D);
    }
    abstract byte getFormat();
    abstract boolean fileExists();
    protected abstract void startTransfer();
    protected abstract void onDone();
    /**
     * Scans the reply for an OK element, which sets serverCode to 0 and stops, or a NOK element
     * whose e attribute is parsed into serverCode; a non-numeric e stops the scan. If neither
     * appears the code stays -1. The loop starts with event 0, so its first pass only advances the
     * parser.
     */
    public void receive(InputStream is)
            throws IOException
    {
        this.parser = new XmlReader(new InputStreamReader(is, charset));
        int event = 0;
        String tagName = null;
        String classId = null;
        this.serverCode = -1;
        while (event != 1)
        {
            if (event == 2)
            {
                tagName = this.parser.getName();
                if (tagName != null)
                {
                    if (tagName.equals("OK"))
                    {
                        this.serverCode = 0;
                        break;
                    }
                    if (tagName.equals("NOK"))
                    {
                        classId = this.parser.getAttribute("e");
                        if (classId != null)
                        {
                            try
                            {
                                this.serverCode = Integer.parseInt(classId);
                            }
                            catch (NumberFormatException nfe)
                            {
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                if (event == 4) this.parser.skip();
            }
            event = this.parser.next();
        }
    }
    /**
     * Mirrors write field for field: the leading int is written as 0 and ignored, and the label is
     * present only for format 1. A transfer saved in state 5 comes back in state 0.
     */
    public void read(DataInputStream is)
            throws IOException
    {
        is.readInt();
        this.name = is.readUTF();
        if (this.getFormat() == 1)
            this.label = is.readUTF();
        this.totalSize = is.readLong();
        this.timestamp = is.readLong();
        this.state = is.readByte();
        this.bytesDone = is.readLong();
        if (this.state == 5) this.state = 0;
    }
    public void write(DataOutputStream os)
            throws IOException
    {
        os.writeInt(0);
        os.writeUTF(this.name);
        if (this.getFormat() == 1) os.writeUTF(this.label);
        os.writeLong(this.totalSize);
        os.writeLong(this.timestamp);
        os.writeByte(this.state);
        os.writeLong(this.bytesDone);
    }
}
