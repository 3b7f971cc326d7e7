package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class RecordField {
	
	private String name;
	private int type;
	private int count;
	private int[] values = null;
		
	public void read(DataInputStream stream) throws IOException {
		this.name = stream.readUTF();
		this.type = stream.read();
		this.count = stream.read();
			
		if(count != 0) {
			values = new int[count];
			for(int i = 0; i < count; i++) {
				values[i] = stream.read();
			}
		}
	}

	public int getType() {
		return this.type;
	}

	public String getName() {
		return this.name;
	}

	public int[] getValues() {
		return this.values;
	}
}
