package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Decodes a message as bytes arrive. First come a 10-byte fixed header and the rest of the header
 * up to messageEnd. Then come bodyLength body bytes, and then the bytes of each attachment in
 * table order.
 */
public class MessageWriter extends OutputStream {

	// message body
	private byte[] bodyBuffer;
	private int bodyIndex = 0;
	
	// message being assembled
	private DataRecord message;
	
	private boolean complete=false;
	
	// error is set if message conversion failed at some point
	private Exception error = null;
	
	// DataRecord message header fields
	private boolean hasPrimaryId = false;
	private boolean hasSecondaryId = false;
	private boolean hasAttachments=false;
	private short classNameLength=-1;
	private short headerSize=10;
	
	// current assembly position
    private int count=0;
    
    // marker for header buffer end, -1 if init not done
	private long messageEnd=-1;
	
	// body length, -1 if init not done
	private long bodyLength=-1;
	
	// marker for message end, -1 if init not done
	private long totalEnd=-1;
	
	// attachment count and index of the current attachment
	private byte attachmentCount=0;
	private byte attachmentIndex=0;
	
	// the first 10 bytes are the fixed message header
	private byte []headerBuffer=new byte[10];
	
	private Attachment currentAttachment=null;
	private OutputStream attachmentStream;
	private int attachmentWritten;
	
	// routes each byte to the header, the body or the current attachment

	public void write(int b) throws RecoverableIOException {
		
		// After any error, every remaining byte is dropped.
		if (error!=null) return;
		
		// While messageEnd is still -1, only the first test routes the first 10 bytes.
		if (count<10 || count<messageEnd) {
			headerBuffer[count]=(byte) b;
		} else if (count<totalEnd) {
			bodyBuffer[bodyIndex++]=(byte) b;
		} else {
			// attachment case
			if (hasAttachments) writeAttachmentByte((byte) b);
		}

		count++;

		// These checks run after the increment, so count equals the number of bytes received.
		if (count==10) {
			parseHeader();
		} else if (count==messageEnd) {
			instantiateMessage();

		} else if (count==totalEnd) {

			// finish message treatment
			message.decodeBody(bodyBuffer);
			
			// we are done if there are no attachments, or only empty ones
			if (!hasAttachments) {
				complete=true;
			} else {
				skipEmptyAttachments();
			}
		}
	}
	
	// closes a pending attachment stream if the message was left incomplete
	public void close() throws IOException {
		// Once the message is complete, close does nothing. Otherwise it closes a partly written
		// attachment.
		if (complete) return;
	if (attachmentStream!=null) attachmentStream.close();
	}
	
	// returns the assembled message; fails if an error occurred or
	// processing is not finished
	public DataRecord getMessage() throws VersionException, RecoverableIOException, EncodingException {
		
		if (error!=null)  {
			if (error instanceof RecoverableIOException) 
				throw (RecoverableIOException) error;
			else if (error instanceof EncodingException) 
				throw (EncodingException) error;
			else if (error instanceof VersionException)
				throw (VersionException) error;
			// Error types other than the three above return the message as it stands, which may be
			// null.
			return message;
		}
		
		if (!complete) 
			throw new IllegalStateException("Message processing not finished !");

        return message;
	}

	
	// parses the fixed header fields
	protected void parseHeader() {
		int ver = ByteUtil.readUnsignedShort(headerBuffer, 0);
		if (ver != 1)  {
			error = new VersionException("Received a message with version " + ver + " while expecting version=" + 1);
			headerBuffer = null;
			return;
		}
		
		// messageEnd = position of bodyBuffer beginning
		messageEnd =  ByteUtil.readUnsignedShort(headerBuffer, 2);

		// increase buffer to messageEnd
		if (messageEnd>10) {
			byte []nbuf = new byte[(int) messageEnd];
			System.arraycopy(headerBuffer, 0, nbuf, 0, 10);
			headerBuffer = nbuf;
			nbuf = null;
		}
		
		bodyLength = ByteUtil.readInt(headerBuffer, 4);
		// A negative body length makes this allocation throw NegativeArraySizeException.
		bodyBuffer = new byte[(int) bodyLength];

		byte flags = headerBuffer[8];
		if ((flags & 1) != 0) {
			headerSize += 2;
			hasPrimaryId = true;
		}
		
		if ((flags & 2) != 0) {
			headerSize += 2;
			hasSecondaryId = true;
		}
		
		if ((flags & 4)!=0) hasAttachments=true;
		
		// A signed byte, so class names of up to 127 bytes are read correctly.
		classNameLength=headerBuffer[9];
		headerSize+=classNameLength;
	}

	private void instantiateMessage()  {
		
		Object o = null;
		String name = new String(headerBuffer,10,classNameLength);
		try {
			Class c = Class.forName(name);
			// only a message class is made
			if (DataRecord.class.isAssignableFrom(c)) o = c.newInstance();
		} catch (InstantiationException e) {
			error = new RecoverableIOException("Failed to instantiate Message class " + name);
		} catch (IllegalAccessException e) {
			error = new RecoverableIOException("Failed to instantiate Message class " + name);
		} catch (ClassNotFoundException e) {
			error = new RecoverableIOException("Failed to instantiate Message class " + name);
		}

		if (error!=null) {
			headerBuffer=null;
			bodyBuffer=null;
			return;
		}

		if (o instanceof DataRecord) message=(DataRecord) o;
		else {
			error = new RecoverableIOException("Message contains an invalid class " + name);
			headerBuffer = null;
			bodyBuffer=null;
			return;
		}

		// The ids follow the class name. With a 5-byte name, the primary id is at 15-16 and the
		// secondary id at 17-18, or at 15-16 if there is no primary id.
		if (hasPrimaryId) message.setPrimaryId(ByteUtil.readUnsignedShort(headerBuffer, 10 + classNameLength));
		if (hasSecondaryId) message.setSecondaryId(ByteUtil.readUnsignedShort(headerBuffer,10 + classNameLength + (hasPrimaryId ? 2 : 0)));
		// For messageEnd 40 and bodyLength 100, body bytes are counts 40 to 139, and attachment
		// bytes start at 140.
		totalEnd = messageEnd + bodyLength;
		
		if (hasAttachments) {
			
			// each attachment entry: size, name length and name
			attachmentCount=headerBuffer[headerSize++];
			for (int i=0; i<attachmentCount; i++) {
				long size=ByteUtil.readInt(headerBuffer, headerSize);
				headerSize+=4;
				byte len=headerBuffer[headerSize++];
				String filename=new String(headerBuffer,headerSize, len);
				message.addAttachment(new Attachment(filename,size));
				headerSize+=len;
			}
			
		} else if (bodyLength==0 && !hasAttachments) complete=true;
	}

	// writes the byte to the current attachment, moving on to the next
	// attachment when it is filled
	private void writeAttachmentByte(byte b) {
		
		// The next attachment is opened lazily on its first byte.
		if (currentAttachment == null && attachmentIndex<attachmentCount) {
			
			// get the next attachment in list
			attachmentWritten=0;
			currentAttachment = message.getAttachment(attachmentIndex);
			// initiate an attachment writer
			try {
				// an entry without a name has no file to write to
				if (currentAttachment.getName().length()>0) attachmentStream = currentAttachment.openOutput();
			} catch (IOException e) {
				attachmentStream=null;
			}
		}
		
		if (attachmentStream!=null) {
			try {
				attachmentStream.write(b);
			} catch (IOException e) {	
				try {
					attachmentStream.close();
				} catch (IOException e1) {	

				} finally {
					attachmentStream = null;
				}
			}
		}
		
		attachmentWritten++;
		
		// if the attachment is filled, close it and go for next one
		if (attachmentWritten>=currentAttachment.getSize()) {
			try {
				if (attachmentStream!=null) attachmentStream.close();
			} catch (IOException e) {
				
			}

			// Only an attachment whose stream stayed open to its last byte is marked for
			// auto-delete.
			if (attachmentStream!=null) {
				currentAttachment.setAutoDelete(true);
				attachmentStream = null;
			}
			
			currentAttachment = null;
			attachmentIndex++;
			skipEmptyAttachments();
		}
	}

	// empty attachments get no bytes: they are done at once
	private void skipEmptyAttachments() {
		while (attachmentIndex<attachmentCount && message.getAttachment(attachmentIndex).getSize()==0) attachmentIndex++;
		if (attachmentIndex==attachmentCount) complete=true;
	}
	
}
