package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One field of a profile category (SessionInfo); its record layout in
 * /profiles.bin is described in SessionInfo.
 */
public class FieldDefinition
{
	private int id;
	private int type;
	private int subtype;
	private String label;
	private boolean matchable;
	private boolean required;
	private int weight;
	private int[] targetIds = new int[0];
	private Vector options = new Vector();

	/**
	 * Reads one record in this order: id, type, subtype, label (readUTF, length-prefixed), flags,
	 * weight, then the target ids and the options. Every number and count is one unsigned byte (0
	 * to 255). The options are read by RecordField, so their records follow inline.
	 */
	public void read(DataInputStream stream) throws IOException
	{
		this.id = stream.read();
		this.type = stream.read();
		this.subtype = stream.read();
		this.label = stream.readUTF();
		// Bit 0 is matchable and bit 1 is required; the other bits are ignored.
		int flags = stream.read();
		this.matchable = (flags & 0x1) != 0;
		this.required = (flags & 0x2) != 0;
		this.weight = stream.read();

		int targetCount = stream.read();
		this.targetIds = new int[targetCount];
		for (int i = 0 ; i < targetCount ; i++)
			this.targetIds[i] = stream.read();

		int optionCount = stream.read();
		this.options = new Vector(optionCount);
		for (int i = 0 ; i < optionCount ; i++)
		{
			RecordField option = new RecordField();
			option.read(stream);
			this.options.addElement(option);
		}
	}

	public int getId()
	{
		return id;
	}

	/** 0 text, 6 choice, 9 include-checkbox */
	public int getType()
	{
		return type;
	}

	/** for include-checkboxes: 2 phone, 3 email, 4 blog */
	public int getSubtype()
	{
		return subtype;
	}

	public String getLabel()
	{
		return label;
	}

	public boolean isMatchable()
	{
		return matchable;
	}

	public boolean isRequired()
	{
		return required;
	}

	public int getWeight()
	{
		return weight;
	}

	/** ids of the fields of the other profile this field is compared with */
	public int[] getTargetIds()
	{
		return targetIds;
	}

	public Vector getOptions()
	{
		return options;
	}

	public int getOptionCount()
	{
		return options.size();
	}

	/**
	 * Returns the position of the first option with the value, or -1 when no option has it.
	 */
	public int indexOfValue(int value)
	{
		int size = options.size();
		for (int i = 0 ; i < size ; i++)
			if (((RecordField) options.elementAt(i)).getValue() == value)
				return i;

		return -1;
	}

	/** the values accepted by the option whose value is given, or null */
	public int[] getAcceptedValues(int value)
	{
		int index = indexOfValue(value);
		if (index == -1)
			return null;

		return ((RecordField) options.elementAt(index)).getAcceptedValues();
	}
}
