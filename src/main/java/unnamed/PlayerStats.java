package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Monthly counters plus a running duration total, stored in a versioned binary layout and exported
 * as XML.
 */
public class PlayerStats implements Persistable
{
	/**
	 * Any change in PlayerStats class must have for consequences :
	 * - an update of VERSION
	 * - a modification of write method to save the new file version
	 * - a modification of read method to read older version statistics
	 * Statistics must not be suppressed, they always must stay in the file !
	 */
	private static final int VERSION = 22;

	private int year;

	private int month;

	private int pmCount;

	private int prCount;

	private int psCount;

	private int maCount;

	private int ivCount;

	private int spCount;

	private int suCount;

	private int total;

	private boolean dirty = false;

	private int abCount;

	private int abcCount;

	private int cuCount;

	private int ccCount;

	private int fuCount;

	private int arCount;

	private int arcCount;

	private int crCount;

	public PlayerStats()
	{

	}

	public PlayerStats(int month, int year)
	{
		this.month = month;
		this.year = year;
	}

	/*
	 * Writes the player statistics as XML.
	 */
	public void writeXml(OutputStream out) throws IOException
	{
		// Every fragment uses the encoding from UtfEncoding. Counters at zero or below are left
		// out, while m, y and t are always written.
		String encoding = UtfEncoding.getEncoding();
		// <P> Player Status </P>
		out.write("<P m=\"".getBytes(encoding));
		out.write(Integer.toString(month).getBytes(encoding)); // <m>
		out.write("\" y=\"".getBytes(encoding));
		out.write(Integer.toString(year).getBytes(encoding)); // <y>
		out.write("\" t=\"".getBytes(encoding));
		out.write(Integer.toString(total).getBytes(encoding)); // <t>
		out.write("\">".getBytes(encoding));
		// <PM> PlayerMissed </PM> . Do not save if zero
		if (pmCount > 0)
		{
			out.write("<PM v=\"".getBytes(encoding));
			out.write(Integer.toString(pmCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}
		// <PR> PlayerRefused </PR> . Do not save if zero
		if (prCount > 0)
		{
			out.write("<PR v=\"".getBytes(encoding));
			out.write(Integer.toString(prCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}
		// <PS> PlayerStarted </PS> . Do not save if zero
		if (psCount > 0)
		{
			out.write("<PS v=\"".getBytes(encoding));
			out.write(Integer.toString(psCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}
		// <MA> MatchAbandoned </MA> . Do not save if zero
		if (maCount > 0)
		{
			out.write("<MA v=\"".getBytes(encoding));
			out.write(Integer.toString(maCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}
		// <IV> InvitationAbandoned </IV> . Do not save if zero
		if (ivCount > 0)
		{
			out.write("<IV v=\"".getBytes(encoding));
			out.write(Integer.toString(ivCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}
		// <SP> SlotPositionCorrect </SP> . Do not save if zero
		if (spCount > 0)
		{
			out.write("<SP v=\"".getBytes(encoding));
			out.write(Integer.toString(spCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}
		// <SU> SystemUnaccessible </SU> . Do not save if zero
		if (suCount > 0)
		{
			out.write("<SU v=\"".getBytes(encoding));
			out.write(Integer.toString(suCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}

		// <CU> ConnectionUnavailable </CU> . Do not save if zero
		if (cuCount > 0)
		{
			out.write("<CU v=\"".getBytes(encoding));
			out.write(Integer.toString(cuCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}

		// <AB> MatchAborted </AB> . Do not save if zero
		if (abCount > 0)
		{
			out.write("<AB v=\"".getBytes(encoding));
			out.write(Integer.toString(abCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}

		// <ABC> MatchAbortedCount </ABC> . Do not save if zero
		if (abcCount > 0)
		{
			out.write("<ABC v=\"".getBytes(encoding));
			out.write(Integer.toString(abcCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}

		// <CC> ConnectCancelled </CC>. Do not save if zero
		if (ccCount > 0)
		{
			out.write("<CC v=\"".getBytes(encoding));
			out.write(Integer.toString(ccCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}

		// <AR> ArbitrationReceived </AR> . Do not save if zero
		if (arCount > 0)
		{
			out.write("<AR v=\"".getBytes(encoding));
			out.write(Integer.toString(arCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}

		// <ARC> ArbitrationReceivedCount </ARC> . Do not save if zero
		if (arcCount > 0)
		{
			out.write("<ARC v=\"".getBytes(encoding));
			out.write(Integer.toString(arcCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}

		// <CR> CharacterReceivedCount </CR> . Do not save if zero
		if (crCount > 0)
		{
			out.write("<CR v=\"".getBytes(encoding));
			out.write(Integer.toString(crCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}

		// <FU> FightUnfinished </FU> . Do not save if zero
		if (fuCount > 0)
		{
			out.write("<FU v=\"".getBytes(encoding));
			out.write(Integer.toString(fuCount).getBytes(encoding)); // <v>
			out.write("\"/>".getBytes(encoding));
		}

		out.write("</P>".getBytes(encoding));
	}

	public void read(DataInputStream input) throws IOException
	{
		// A leading int above 15 is a format version. A value of 15 or less is read as the month
		// of the old layout, which has no version field. Fields must be read in exactly the order
		// write emits them.
		int t = input.readInt();
		if (t > 15)
		{
			year = input.readInt();
			month = input.readInt();
			pmCount = input.readInt();
			prCount = input.readInt();
			psCount = input.readInt();
			maCount = input.readInt();
			ivCount = input.readInt();
			// Versions below 21 hold an extra int between ivCount and spCount, which is skipped.
			if(t < 21)
			{
				input.readInt();
			}
			spCount = input.readInt();
			suCount = input.readInt();
			abCount = input.readInt();
			cuCount = input.readInt();
			ccCount = input.readInt();
			total = input.readInt();
			// Fields added in versions 21 and 22 are read only when present; on older data they
			// keep their current values.
			if(t >= 21)
			{
				fuCount = input.readInt();
				arCount = input.readInt();
				crCount = input.readInt();
				if(t >= 22)
				{
					dirty = input.readBoolean();
					abcCount = input.readInt();
					arcCount = input.readInt();
				}
			}
			return;
		}
		else
		{
			// old format: the first value is the month
			month = t;
			ivCount = input.readInt();
			input.readInt(); // unused
			pmCount = input.readInt();
			maCount = input.readInt();
			prCount = input.readInt();
			psCount = input.readInt();
			spCount = input.readInt();
			input.readInt(); // sbCount no more used
			total = input.readInt();
			year = input.readInt();
		}
	}

	public void write(DataOutputStream output) throws IOException
	{
		// Always writes the current layout. A new field must be appended at the end and read
		// behind a version check in read.
		output.writeInt(VERSION); // version
		output.writeInt(year); // <y>
		output.writeInt(month); // <m>
		output.writeInt(pmCount); // <PM>
		output.writeInt(prCount); // <PR>
		output.writeInt(psCount); // <PS>
		output.writeInt(maCount); // <MA>
		output.writeInt(ivCount); // <IV>
		output.writeInt(spCount); // <SP>
		output.writeInt(suCount); // <SU>
		output.writeInt(abCount); // <AB>
		output.writeInt(cuCount); // <CU>
		output.writeInt(ccCount); // <CC>
		output.writeInt(total); // <t>
		output.writeInt(fuCount); // <FU>
		output.writeInt(arCount); // <AR>
		output.writeInt(crCount); // <CR>
		output.writeBoolean(dirty); // <dirty>
		output.writeInt(abcCount); // <ABC>
		output.writeInt(arcCount); // <ARC>
	}

	public void addCcCount(int duration)
	{
		ccCount++;
		total += duration;
	}
	public void addPmCount(int duration)
	{
		pmCount++;
		total += duration;
	}

	public void addPrCount(int duration)
	{
		prCount++;
		total += duration;
	}

	public void addPsCount(int duration)
	{
		psCount++;
		total += duration;
	}

	public void addMaCount(int duration)
	{
		maCount++;
		total += duration;
	}

	public void addIvCount(int duration)
	{
		ivCount++;
		total += duration;
	}

	public void addSpCount(int duration)
	{
		spCount++;
		total += duration;
	}

	public void addTotal(int duration)
	{
		total += duration;
	}

	public void addSuCount(int duration)
	{
		suCount++;
		total += duration;
	}

	/**
	 * abCount counts calls, while aCount goes to cuCount and acCount to abcCount. This adder,
	 * addAr and addFu also set dirty, so the stats count as changed even with a zero duration.
	 */
	public void addAb(int aCount, int acCount, int duration)
	{
		cuCount += aCount;
		abCount++;
		abcCount += acCount;
		total += duration;
		dirty = true;
	}

	public void addAr(int cCount, int arc, int duration)
	{
		crCount += cCount;
		arCount++;
		arcCount += arc;
		total += duration;
		dirty = true;
	}

	public void addFu(int duration)
	{
		fuCount++;
		total += duration;
		dirty = true;
	}

	public int getTotal()
	{
		return total;
	}

	/**
	 * True once any duration has been added, or when the dirty flag was set by addAb, addAr or
	 * addFu or read from storage.
	 */
	public boolean isDirty()
	{
		return total > 0|| dirty;
	}

	public int getMonth()
	{
		return month;
	}

	public int getYear()
	{
		return year;
	}
}
