/*
 * Abstract base whose only member is a shared, non-final static text prefix.
 */
package unnamed;

public abstract class BaseItem {
	protected static String VERSION_PREFIX = "Version #";

}
