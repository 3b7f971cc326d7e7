/*
 * Serves the bytes of a DataRecord as one stream. It gives first the bytes from encode(), then the
 * bytes from encodeBody() if there are any, then the content of each attachment in index order,
 * each opened only when it is reached. One position counter tracks the bytes delivered across all
 * three parts, and headLength and totalLength mark where the head and the body end. read() picks
 * the part by comparing position with those bounds and falls through to openNextEntry once an
 * attachment stream is used up. close() closes only the attachment stream that is open at that
 * moment.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream that reads the encoded head and body of a DataRecord, followed by its attachments.
 */

public final class ChainedInputStream extends InputStream {
    private DataRecord source;
    /**
     * Counts the bytes returned so far over head, body and attachments; available() compares it
     * with size.
     */
    private int position = 0;
    private byte[] headBytes;
    private byte[] tailBytes;
    private int nextIndex = 0;
    private InputStream currentStream = null;
    private Attachment currentEntry;
    private int entryCount;
    private int size;
    private int tailLength;
    private int totalLength = 0;
    private int headLength;
    private int tailPosition = 0;

    public ChainedInputStream(DataRecord source) {
        this.source = source;
        tailBytes = this.source.encodeBody();
        if (tailBytes != null) {
            tailLength = tailBytes.length;
        } else {
            tailLength = 0;
        }
        headBytes = this.source.encode();
        headLength = headBytes.length;
        totalLength = headLength + tailLength;
        entryCount = this.source.getAttachmentCount();
        // size comes from the record's getTotalLength, not from totalLength, so available() also
        // counts the attachment bytes still to come.
        size = this.source.getTotalLength();
    }

    public int available() {
        if (position >= size)
            return 0;

        return size - position;
    }

    public int read() throws IOException {
        int nextByte;
        if (position < headLength) {
            nextByte = headBytes[position++];
            // Masking with 0xFF turns a signed byte such as -1 into 255, so a data byte is never
            // confused with the -1 end marker.
            return 0xFF & nextByte;
        }

        // tailPosition indexes the body on its own because position also counts head bytes. With a
        // 10-byte head, position 10 is body index 0.
        if (position < totalLength) {
            if (tailBytes != null) {
                nextByte = tailBytes[tailPosition++];
                position++;
                return 0xFF & nextByte;
            }
        }

        // With no attachments the stream ends as soon as head and body are used up.
        if (entryCount == 0)
            return -1;

        try {
            if (currentStream != null) {
                nextByte = currentStream.read();
                if (nextByte != -1) {
                    position++;
                    return nextByte;
                }
            }
            // Reached when no attachment stream is open yet or the current one has just returned
            // -1.
            return openNextEntry();
        } catch (IOException e) {
            // On a read failure the attachment stream is closed and dropped before the exception
            // is passed on, so a later close() does not touch it again.
            if (currentStream != null) {
                currentStream.close();
                currentStream = null;
            }
            throw e;
        }
    }

    private int openNextEntry() throws IOException {
        if (currentStream != null) {
            try {
                currentStream.close();
            } catch (IOException ignored) {
            } finally {
                currentStream = null;
            }
        }

        // nextIndex is advanced as each attachment is opened, so each one is read once; after the
        // last, -1 ends the stream.
        if (nextIndex >= entryCount)
            return -1;

        currentEntry = source.getAttachment(nextIndex);
        currentStream = currentEntry.openInput();
        ++nextIndex;
        int nextByte = currentStream.read();
        // an empty attachment: go on with the next one
        if (nextByte == -1)
            return openNextEntry();
        ++position;
        return nextByte;
    }

    public void close() throws IOException {
        if (currentStream != null) {
            try {
                currentStream.close();
            } catch (IOException ex) {
                throw ex;
            } finally {
                currentStream = null;
                currentEntry = null;
            }
        }
    }
}
