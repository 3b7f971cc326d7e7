/*
 * Orders Callback objects by comparing the strings their buildKey methods return, in lexicographic
 * order.
 */
package unnamed;

class KeyComparator implements Comparator {

    private final ProfileStore owner;

    private KeyComparator(ProfileStore owner) {
        super();
        this.owner = owner;
    }

    /**
     * Both arguments must be Callback instances, or the cast throws ClassCastException.
     */
    public int compare(Object lhs, Object rhs) {
        Callback lhsE = (Callback)lhs;
        Callback rhsE = (Callback)rhs;
        String lhsKey = lhsE.buildKey();
        String rhsKey = rhsE.buildKey();
        return lhsKey.compareTo(rhsKey);
    }

    KeyComparator(ProfileStore owner, AccessMarker marker) {
        this(owner);
    }
}
