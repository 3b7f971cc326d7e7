/*
 * Reports abuse to the server: send writes an ABR element whose a attribute holds the abuse code,
 * and receive lets the base class read the reply, then shows an error on a nonzero resultCode or
 * completes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends an abuse report to the server
 *
 */
public class AbuseReport extends ServerTask {

	private int abuseCode;
	/**
	 * Creates a new task.
	 * 
	 * @param abuseCode
	 *            the abuse report code
	 */
	public AbuseReport(int abuseCode) {
		super(
				"abrp",
				"Abusive behavior being reported",
				"Abuse report failure",
				"Abusive behavior reported",
				"Abuse reported");
		this.abuseCode = abuseCode;
	}

	public void send(OutputStream out) throws IOException {
		final String request = "<ABR v=\"1\" a=\"";
		final String terminator = "\"/>";
		String encoding = UtfEncoding.getEncoding();
		out.write(request.getBytes(encoding));
		// The code goes out as decimal text, so 7 yields <ABR v="1" a="7"/>.
		out.write((Integer.toString(abuseCode)).getBytes(encoding));
		out.write(terminator.getBytes(encoding));		
	}
	
	public void receive(InputStream in) throws IOException {
		super.receive(in);
		if( resultCode != 0) showError();
		else complete();
	}

}
