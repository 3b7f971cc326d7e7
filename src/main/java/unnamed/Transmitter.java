package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends the Pleexos earned on the phone since the last transmission to the
 * account on the server, which answers with the new balance. The client code
 * has no service code or format for it: "plxs" and <P t="points"/> are
 * invented, after PlayerStats.writeXml.
 */
public class Transmitter extends ServerTask
{
	private int points;

	public Transmitter()
	{
		super("plxs", "Sending your Pleexos...", "Pleexos transmission has failed", null, "Pleexos sent");
	}

	/** Sends the points pending now. */
	public void send() throws IOException
	{
		points = ProfileStore.getInstance().getPleexos().getPendingPleexos();
		execute();
	}

	public void send(OutputStream out) throws IOException
	{
		String encoding = UtfEncoding.getEncoding();
		out.write("<P t=\"".getBytes(encoding));
		out.write(Integer.toString(points).getBytes(encoding));
		out.write("\"/>".getBytes(encoding));
	}

	public void receive(InputStream in) throws IOException
	{
		super.receive(in);
		if (resultCode == 0)
		{
			int balance = -1;
			for (int event = parser.next(); event != 1; event = parser.next())
			{
				if (event == 2 && parser.getName().equals("POS"))
				{
					parser.next();
					try
					{
						balance = Integer.parseInt(parser.getValue());
					}
					catch (NumberFormatException e)
					{
						balance = -1; // reported below
					}
				}
			}
			if (balance < 0)
				message = "The server did not give the new balance.";
			else
			{
				ProfileStore.getInstance().getPleexos().setBalance(balance);
				successMessage = points + " Pleexos have been sent.\nYou now have " + balance + " Pleexos.";
			}
		}
		finish();
	}
}
