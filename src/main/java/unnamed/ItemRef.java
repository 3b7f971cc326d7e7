package unnamed;

final class ItemRef {
	private final DataRecord item;
	private final short index;
	private final Channel parent;

	public ItemRef(Channel parent, DataRecord item, short index) {
		this.parent = parent;
		this.item = item;
		this.index = index;
	}

	public DataRecord getItem() {
		return item;
	}

	public short getIndex() {
		return index;
	}
}
