/*
 * Wraps a named file with its size, opening it for reading by its full name and for writing under
 * a shared default directory using only the last path segment. setDefaultDir must be called before
 * openOutput, which otherwise throws an IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Attachment {
    private String name;
    private String fileName;
    private long size;
    private FileStore inputSource;
    private FileStore outputSink;
    static private String defaultDir;
    private boolean autoDelete = false;

    /**
     * Appends a missing trailing slash, so "/tmp" becomes "/tmp/" and openOutput can append the
     * file name directly.
     */
    public static void setDefaultDir(String dir) {
	Attachment.defaultDir = dir;
	if (!defaultDir.endsWith("/")) {
	    defaultDir = defaultDir + '/';
	}
    }

    public Attachment(String name, long size) {
	this.name = name;
	fileName = extractFileName(this.name);
	this.size = size;
    }

    /**
     * Size starts at -1 through the other constructor and is then replaced by the size FileStore
     * reports.
     */
    public Attachment(String name) throws IOException {
	this(name, -1L);
	size = FileStore.getFileSize(name);
    }

    public void setAutoDelete(boolean autoDelete) {
	this.autoDelete = autoDelete;
    }

    public long getSize() {
	return size;
    }

    public java.lang.String getName() {
	return fileName;
    }

    public InputStream openInput() throws IOException {
	inputSource = FileStore.open(name);
	return inputSource.getInput();
    }

    public OutputStream openOutput() throws IOException {
	if (defaultDir == null) {
	    IOException ioe = new IOException("Cannot save attachement, Default Dir not set !!!");
	    throw ioe;
	}
	// Any failure here, including unchecked errors, is rethrown as an IOException carrying only
	// the original message.
	try {
	    FileStore.makeDirectory(defaultDir, false);
	    outputSink = FileStore.create(defaultDir + fileName);
	    return outputSink.getOutput();
	} catch (Throwable t) {
	    IOException ioe = new IOException(t.getMessage());
	    throw ioe;
	}
    }

    /**
     * Keeps the text after the last slash unless that slash ends the name: "docs/a.txt" gives
     * "a.txt", while "docs/" stays as is.
     */
    private String extractFileName(String name) {
	int lastSlash = name.lastIndexOf('/');
	if (lastSlash != -1 && lastSlash != name.length() - 1) {
	    return name.substring(lastSlash + 1);
	} else {
	    return name;
	}
    }

}
