/*
 * Ordering callback comparing two objects through one int-returning method.
 */
package unnamed;

public interface Comparator {
	int compare(Object a, Object b);
}
