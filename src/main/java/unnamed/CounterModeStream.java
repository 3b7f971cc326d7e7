package unnamed;

/**
 * Random byte stream from a digest: each block is H(counter | state | seed),
 * and the seed is rehashed with the seed material and regularly with a counter
 * (as Bouncy Castle's DigestRandomGenerator).
 */
public class CounterModeStream implements EntropySource
{
	private static final long CYCLE_COUNT = 10;

	private final Digest digest;
	private final byte[] seed;
	private final byte[] state;
	private long seedCounter = 1;
	private long stateCounter = 1;

	public CounterModeStream(Digest digest)
	{
		this.digest = digest;
		seed = new byte[digest.getDigestLength()];
		state = new byte[digest.getDigestLength()];
	}

	public synchronized void seed(long value)
	{
		addCounter(value);
		digest.updateBytes(seed, 0, seed.length);
		digest.finish(seed, 0);
	}

	public synchronized void fillBytes(byte[] b)
	{
		int stateOff = 0;
		generateState();
		for (int i = 0; i < b.length; i++)
		{
			if (stateOff == state.length)
			{
				generateState();
				stateOff = 0;
			}
			b[i] = state[stateOff++];
		}
	}

	private void generateState()
	{
		addCounter(stateCounter++);
		digest.updateBytes(state, 0, state.length);
		digest.updateBytes(seed, 0, seed.length);
		digest.finish(state, 0);
		if (stateCounter % CYCLE_COUNT == 0)
		{
			digest.updateBytes(seed, 0, seed.length);
			addCounter(seedCounter++);
			digest.finish(seed, 0);
		}
	}

	private void addCounter(long counter)
	{
		for (int i = 0; i < 8; i++)
		{
			digest.updateByte((byte) counter);
			counter >>>= 8;
		}
	}
}
