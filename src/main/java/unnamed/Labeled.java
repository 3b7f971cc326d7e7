package unnamed;

/**
 * Something that carries a text to show or send.
 */
public interface Labeled {
	public String getLabel();
}
