package unnamed;

/**
 * An item with a text label.
 */
public class LabeledItem extends BaseItem implements Labeled {
    private String label;

	public LabeledItem(String label) {
	    this.label = label;
	}
	
	public String getLabel() {
        return label;
    }
}
