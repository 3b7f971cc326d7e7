package unnamed;

/** A DSA private key: x with its domain parameters. */
public class PrivateKey extends BaseTask
{
	private final DataBlock x;

	public PrivateKey(DataBlock x, Callback2 params)
	{
		super(true, params);
		this.x = x;
	}

	public DataBlock getX()
	{
		return x;
	}
}
