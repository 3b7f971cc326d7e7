package unnamed;

import java.io.IOException;

public class ProtocolException extends IOException {
	
	public ProtocolException() { // Constructs an instance of this class
		super();
	}
	
	public ProtocolException(String s) {
		super(s);
	}
}
