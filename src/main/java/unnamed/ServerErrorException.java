package unnamed;

import java.io.IOException;

/** The server answered with the error code 500. */
public class ServerErrorException extends IOException
{
	public ServerErrorException()
	{
		super();
	}
}
