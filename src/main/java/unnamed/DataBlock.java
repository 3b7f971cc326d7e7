package unnamed;

import java.math.BigInteger;

/** An integer of any size, for the signature arithmetic; hands on to java.math.BigInteger. */
public class DataBlock
{
	private final BigInteger value;

	private DataBlock(BigInteger value)
	{
		this.value = value;
	}

	/** From big-endian two's complement bytes. */
	public DataBlock(byte[] bytes)
	{
		this(new BigInteger(bytes));
	}

	/** From a sign (-1, 0, 1) and big-endian magnitude bytes. */
	public DataBlock(int signum, byte[] magnitude)
	{
		this(new BigInteger(signum, magnitude));
	}

	public static DataBlock fromLong(long value)
	{
		return new DataBlock(BigInteger.valueOf(value));
	}

	public int compareTo(DataBlock other)
	{
		return value.compareTo(other.value);
	}

	public DataBlock modInverse(DataBlock modulus)
	{
		return new DataBlock(value.modInverse(modulus.value));
	}

	public DataBlock multiply(DataBlock other)
	{
		return new DataBlock(value.multiply(other.value));
	}

	public DataBlock mod(DataBlock modulus)
	{
		return new DataBlock(value.mod(modulus.value));
	}

	/** this^exponent mod modulus */
	public DataBlock pow(DataBlock exponent, DataBlock modulus)
	{
		return new DataBlock(value.modPow(exponent.value, modulus.value));
	}

	public int bitLength()
	{
		return value.bitLength();
	}

	public boolean equals(Object other)
	{
		return other instanceof DataBlock && value.equals(((DataBlock) other).value);
	}

	public int hashCode()
	{
		return value.hashCode();
	}
}
