package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class MultipartUploader implements Runnable {
    private TimedRequest owner;
    private HttpConnection connection;
    private boolean aborted;
    private static byte[] crlf = "\r\n".getBytes();
    private static byte[] boundaryHeader;
    private static byte[] boundaryFooter;
    private static final byte[] dispositionPrefix = "Content-Disposition: form-data; name="
            .getBytes();

    private static final byte[] binaryPartHeader = "\r\nContent-Transfer-Encoding: binary\r\n\r\n"
            .getBytes();

    static {
        // These give "--BoUnDaRy\r\n" and "--BoUnDaRy--\r\n". The text must match the boundary
        // sent in the Content-Type header.
        StringBuffer buffer = new StringBuffer("--");
        buffer.append("BoUnDaRy").append("\r\n");
        boundaryHeader = buffer.toString().getBytes();
        buffer = new StringBuffer("--");
        buffer.append("BoUnDaRy").append("--\r\n");
        boundaryFooter = buffer.toString().getBytes();
    }

    protected MultipartUploader(TimedRequest owner) {
        this.owner = owner;
    }

    protected void postData()  {
        try {
            String uri = this.owner.getServiceUrl();

            if (uri == null) {

                String hostOverride = UploadManager.getHost();

                if (hostOverride != null) {
                    uri = hostOverride;
                } else {

                    uri = new StringBuffer()
                            .append("http://")
                            .append("data.uploads.example")
                            .append("/")
                            .append("data").append("/")
                            .append("data").append(".php").toString();
                }
            }

            // Mode 3 is Connector.READ_WRITE; the request body is written and the response is read
            // on the same connection.
            this.connection = (HttpConnection) Connector.open(uri, 3);
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Cache-Control", "no-cache");
            this.connection
                    .setRequestProperty("Content-Type",
                            "multipart/form-data; boundary=" + "BoUnDaRy");
            OutputStream out = this.connection.openOutputStream();
            CapturingOutputStream hasher = new CapturingOutputStream(out);

            // Boundaries and part headers go straight to out. Only the field and message bodies
            // written through hasher get captured.
            out.write(boundaryHeader);

            out
                    .write(dispositionPrefix);
            out.write("\"hdr\"".getBytes());
            out
                    .write(binaryPartHeader);

            AttributeList form = new AttributeList();

            form.addAttribute(new FieldEntry("plxid",
                    UploadManager.getAppId()));

            form.addAttribute(new FieldEntry("reqid",
                    this.owner.getRequestId()));

            // This is whole seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
            int timestamp = (int) (new Date().getTime() / 1000L);
            form.addAttribute(new FieldEntry("ts", timestamp));

            form.addAttribute(new FieldEntry("svc", this.owner.service));

            // dstid is sent only when nonzero, and sid only for session tasks.
            if (this.owner.destinationId != 0) {
                form.addAttribute(new FieldEntry("dstid",
                        this.owner.destinationId));
            }

            if (this.owner.usesSession()) {
                form.addAttribute(new FieldEntry("sid", this.owner.sessionId));
            }

            form
                    .addAttribute(new FieldEntry("lg", UploadManager.getLanguage()));

            form.writeAttributes(hasher);
            out.write(crlf);

            // A session-opening request carries only hdr and sum. The att part also requires the
            // owner to be connected.
            if (!this.owner.isOpeningSession()) {
                out.write(boundaryHeader);

                out
                        .write(dispositionPrefix);
                out.write("\"msg\"".getBytes());
                out
                        .write(binaryPartHeader);

                this.owner.send(hasher);
                out.write(crlf);

                if (this.owner.isConnected()) {
                    out.write(boundaryHeader);

                    out
                            .write(dispositionPrefix);
                    out.write("\"att\"".getBytes());
                    out
                            .write(binaryPartHeader);

                    this.owner.flush(hasher);
                    out.write(crlf);
                }

            }

            // The secret is written after pass-through stops, and the captured bytes are sent as
            // the "sum" part. This step must come after every captured part.
            hasher.stopPassThrough();
            hasher.write(UploadManager.getSecret());
            hasher.close();

            out.write(boundaryHeader);

            out
                    .write(dispositionPrefix);
            // Unlike the other parts, sum has no transfer-encoding header; its headers end here.
            out.write("\"sum\"\r\n\r\n".getBytes());
            out.write(hasher.getCaptured());

            out.write(crlf);

            out.write(boundaryFooter);

            out.close();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    protected void readResponse()  {
        try {
            InputStream in = this.connection.openInputStream();

            AttributeList response = new AttributeList();
            response.readAttributes(in);
            int code = 0;
            try {
                // If "rc" is absent, code stays 0 and the response takes the success path.
                code = response.getInt("rc");
                response.getString("rp");
            } catch (TaskException e) {
            }

            try {
                // owner is replaced by the task named in the reply. If reqid is missing, owner
                // keeps the requesting task, which then gets the failure.
                this.owner = UploadManager.findTaskById(response
                        .getInt("reqid"));
                if (this.owner == null) {
                    return;
                }

                if (code == 500) {
                    this.owner.handleFailure(new ServerErrorException());
                } else if (code != 0) {
                    this.owner.handleFailure(new IOException());
                } else if (this.owner.isOpeningSession()) {
                    int sessionId = 0;
                    try {
                        sessionId = response.getInt("sid");
                    } catch (TaskException e) {
                    }

                    // A session reply must carry a positive sid. svcurl is optional and is passed
                    // as null when absent.
                    if (sessionId <= 0) {
                        this.owner.handleFailure(new IOException("Missing sid"));
                        return;
                    }
                    String url = null;
                    try {
                        url = response.getString("svcurl");
                    } catch (TaskException e) {
                    }
                    this.owner.openSession(sessionId, url);
                } else {
                    this.owner.cancelTimeout();
                    // The body is read only if this call claims the timer. stop runs even when
                    // receive fails.
                    if (this.owner.claimTimer()) try {
                        this.owner.receive(in);
                    } catch (IOException e) {
                        throw e;
                    } finally {
                        this.owner.stop();
                    }

                }

            } catch (TaskException e) {
                this.owner.handleFailure(new IOException("Missing reqid"));
            } finally {
                // Session tasks stay registered after a reply; all others are removed here.
                if ((this.owner != null) && (!this.owner.usesSession())) {
                    UploadManager.removeTask(this.owner);
                }
                if (in != null)
                    in.close();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    protected void startAsync() {
        new Thread(this).start();
    }

    public void run() {
        try {
            try {
                postData();
                if (this.connection.getResponseCode() != 200) {
                    this.owner.handleFailure(new IOException());
                    return;
                }
            } catch (Throwable t) {
                // After cancel, the exception caused by closing the connection is not reported as
                // a failure.
                if (!this.aborted) {
                    this.owner.handleFailure(t);
                }
                return;
            }
            try {
                readResponse();
            } catch (Throwable t) {
                if (!this.aborted && this.owner != null) {
                    this.owner.handleFailure(t);
                }
            }
        } finally {
            // Whatever the outcome, the connection is closed and this uploader leaves the queue.
            try {
                if (this.connection != null)
                    this.connection.close();
            } catch (IOException e) {
            }
            RequestQueue queue = UploadManager
                    .getInstance().getTaskQueue();
            if (queue != null)
                queue.unregister(this);
        }
    }

    public void cancel() {
        try {
            // aborted is set before the close so that run sees it when the close breaks the
            // transfer.
            this.aborted = true;
            if (this.connection != null)
                this.connection.close();
        } catch (IOException e) {
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException. The "throw rethrow(t)" form lets the
        // compiler treat the call as never returning.
        throw (T) thrown;
    }
}
