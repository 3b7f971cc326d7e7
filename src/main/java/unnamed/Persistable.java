package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Indicates that a class is eligible for persistence.
 */
public interface Persistable {
	
	public void write(DataOutputStream out) throws IOException;
	public void read(DataInputStream in) throws IOException;

}
