package unnamed;

/** DSA domain parameters: the modulus p, the order q of the subgroup and its generator g. */
public class Callback2
{
	private final DataBlock modulus;
	private final DataBlock order;
	private final DataBlock generator;

	public Callback2(DataBlock modulus, DataBlock order, DataBlock generator)
	{
		this.modulus = modulus;
		this.order = order;
		this.generator = generator;
	}

	public DataBlock getModulus()
	{
		return modulus;
	}

	public DataBlock getOrder()
	{
		return order;
	}

	public DataBlock getGenerator()
	{
		return generator;
	}
}
