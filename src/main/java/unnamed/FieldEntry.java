package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class FieldEntry {
	protected String name;
	protected byte type;
	/**
	 * Raw payload bytes, which write emits unchanged; getInt and getString read them back without
	 * checking type.
	 */
	private byte[] data;
	// type 3: 4-byte integer value
	protected FieldEntry(String name,int value){
		this.name=name;
		this.type=3;
		this.data=new byte[4];
		ByteUtil.writeInt(value,this.data,0);
	}
	// type 8: UTF-8 string value
	protected FieldEntry(String name,String value){
		this.name=name;
		this.type=8;
		try{
			data=value.getBytes("UTF8");
		}
		catch(UnsupportedEncodingException e){
			// try alternate encoding
			try{
				data=value.getBytes("UTF-8");
			}
			catch(UnsupportedEncodingException e1){
				// default encoding
				data=value.getBytes();
			}
		}
	}
	/**
	 * Keeps the given array reference and any type code; on write only type 8 gets a length
	 * prefix, so other payloads need a size the reader already knows.
	 */
	protected FieldEntry(String name,byte type,byte[] data){
		this.name=name;
		this.type=type;
		this.data=data;
	}
	/**
	 * Emits the name via writeUTF, one type byte, then the payload; an int field named "a" gives
	 * name bytes, 3, and four value bytes.
	 */
	protected void write(DataOutputStream out) throws IOException{
		out.writeUTF(name);
		out.write(type);

		// strings carry a length prefix
		if(type==8)
			out.writeShort(data.length);

		out.write(data,0,data.length);
	}
	protected int getInt(){
		// Reads the first four payload bytes.
		return ByteUtil.readInt(this.data,0);
	}
	protected String getString() throws UnsupportedEncodingException{
		try{
			return new String(data,"UTF8");
		}
		catch(UnsupportedEncodingException e){
			// try alternate encoding
			try{
				return new String(data,"UTF-8");
			}
			catch(UnsupportedEncodingException e1){
				// default encoding
				return new String(data);
			}
		}
	}
}
