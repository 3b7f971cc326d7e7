/*
 * Reads one field from a binary stream in a fixed order: a UTF name, a value byte, a count byte,
 * then that many accepted-value bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class RecordField {
	
	private String name;
	private int value;
	private int count;
	private int[] acceptedValues = null;
		
	public void read(DataInputStream stream) throws IOException {
		this.name = stream.readUTF();
		this.value = stream.read();
		this.count = stream.read();
			
		// A zero count builds no array; a new field then returns null.
		if(count != 0) {
			acceptedValues = new int[count];
			for(int i = 0; i < count; i++) {
				acceptedValues[i] = stream.read();
			}
		}
	}

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name;
	}

	public int[] getAcceptedValues() {
		return this.acceptedValues;
	}
}
