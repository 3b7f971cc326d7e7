/*
 * Base for records encoded as a binary header followed by a body, which subclasses produce with
 * encodeBody and read back with decodeBody. encode builds only the header and records the full
 * size, meaning header plus body plus attachment sizes, as totalLength. Ids equal to -1 are absent
 * and are left out of the header. Flag bits 0x01, 0x02 and 0x04 mark the primary id, the secondary
 * id and attachments. parse builds a record from a Channel through a MessageWriter and returns
 * null when handleOutput reports false.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public abstract class DataRecord {
    protected int flags = 0;
    /**
     * -1 means absent; encode then leaves out these two bytes and their flag bit.
     */
    protected int primaryId = -1;
    protected int secondaryId = -1;
    /**
     * Created on the first addAttachment; null and empty both count as having no attachments.
     */
    protected Vector attachments;
    protected int totalLength;

    public int getSecondaryId() {
        return secondaryId;
    }

    public int getPrimaryId() {
        return primaryId;
    }

    public void setPrimaryId(int id) {
        primaryId = id;
    }

    public void setSecondaryId(int id) {
        secondaryId = id;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void addAttachment(Attachment attachment) {
        if (attachments == null) {
            attachments = new Vector();
        }

        attachments.addElement(attachment);
    }

    public boolean hasAttachments() {
        return (attachments != null && attachments.size() > 0);
    }

    public int getAttachmentCount() {
        if (attachments == null) {
            return 0;
        }

        return attachments.size();
    }

    public Attachment getAttachment(int index) {
        if (attachments == null || index >= attachments.size()) {
            // Rejects a missing list or an index past the end, with a message that gives the
            // count, or "no" when there is no list.
            throw new IndexOutOfBoundsException("Cannot fetch attachement at index " + index + " " + (((attachments == null) ? "no" : Integer.toString(attachments.size()))));
        }

        return (Attachment) attachments.elementAt(index);
    }

    public static DataRecord parse(Channel channel)
            throws IOException, VersionException, EncodingException {
        MessageWriter writer = new MessageWriter();

        if (channel.handleOutput(writer)) {
            return writer.getMessage();
        }

        return null;
    }

    public ChainedInputStream newInputStream() {
        return new ChainedInputStream(this);
    }

    public abstract byte[] encodeBody();

    public abstract void decodeBody(byte[] data) throws InvalidMessageException;

    protected final byte[] encode() {
        byte[] classNameBytes = getClass().getName().getBytes();
        short nameLength = (short) classNameBytes.length;
        byte flagBits = 0;
        int totalLength;
        int attachmentsStart = 0;
        int attachmentCount = 0;
        int bodyLength = 0;
        byte[] body = encodeBody();

        if (body != null) {
            bodyLength = body.length;
        }

        // header: 10 bytes + class name length
        short headerLength = (short) (10 + nameLength);

        if (primaryId != -1) {
            headerLength += 2;
            flagBits = 0x01;
        }

        if (secondaryId != -1) {
            headerLength += 2;
            // Each flag is added at most once, so the additions set separate bits. Both ids plus
            // attachments give 0x07.
            flagBits += 0x02;
        }

        if (hasAttachments()) {
            // attachmentsStart is the offset of the count byte. Each entry after it takes 4 size
            // bytes, 1 name-length byte and the name.
            attachmentsStart = headerLength;
            flagBits += 0x04;
            headerLength += 1;
            attachmentCount = getAttachmentCount();
        }

        for (int i = 0; i < attachmentCount; i++) {
            // Example: a 12-byte class name, both ids and one attachment with a 5-byte name give
            // 10+12+2+2+1+(5+5) = 37 header bytes, with the table starting at 26.
            headerLength += (getAttachment(i).getName().getBytes().length + 5);
        }

        byte[] buffer = new byte[headerLength];
        // The returned buffer holds only the header; the body still counts toward the total.
        totalLength = headerLength + bodyLength;
        // Layout: bytes 0-1 hold the constant 1, 2-3 the header length, 4-7 the body length, 8 the
        // flags, 9 the class-name length, and the name starts at 10.
        ByteUtil.writeUnsignedShort(1, buffer, 0);
        ByteUtil.writeUnsignedShort(headerLength, buffer, 2);
        ByteUtil.writeInt(bodyLength, buffer, 4);
        buffer[8] = flagBits;
        buffer[9] = (byte) (nameLength & 0xFF);
        System.arraycopy(classNameBytes, 0, buffer, 10, nameLength);

        if (primaryId != -1) {
            ByteUtil.writeUnsignedShort(getPrimaryId(), buffer, 10 + nameLength);
        }

        if (secondaryId != -1) {
            // The secondary id follows the primary id when that is present, and the class name
            // otherwise.
            ByteUtil.writeUnsignedShort(getSecondaryId(), buffer,
                    10 + nameLength +
                            ((primaryId != -1) ? 2 : 0));
        }

        if (hasAttachments()) {
            int entryPos = attachmentsStart + 1;
            buffer[attachmentsStart] = (byte) getAttachmentCount();

            for (int i = 0; i < attachmentCount; i++) {
                Attachment attachment = getAttachment(i);
                // Each size is cast to int, written as 4 bytes and added to totalLength.
                int sizeValue = (int) attachment.getSize();
                ByteUtil.writeInt(sizeValue, buffer, entryPos);
                totalLength += sizeValue;
                entryPos += 4;

                byte[] nameBytes = attachment.getName().getBytes();
                buffer[entryPos++] = (byte) nameBytes.length;
                System.arraycopy(nameBytes, 0, buffer, entryPos, nameBytes.length);
                entryPos += nameBytes.length;
            }
        }

        setTotalLength(totalLength);

        return buffer;
    }
}
