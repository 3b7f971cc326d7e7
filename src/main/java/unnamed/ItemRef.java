/*
 * Immutable holder pairing a DataRecord with short flags and its owning Channel.
 */
package unnamed;

final class ItemRef {
	private final DataRecord item;
	private final short flags;
	private final Channel parent;

	public ItemRef(Channel parent, DataRecord item, short flags) {
		this.parent = parent;
		this.item = item;
		this.flags = flags;
	}

	public DataRecord getItem() {
		return item;
	}

	public short getFlags() {
		return flags;
	}
}
