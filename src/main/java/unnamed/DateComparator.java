package unnamed;

/** Orders profiles by their last contact, newest first. */
class DateComparator implements Comparator {

    private final ProfileStore owner;

    private DateComparator(ProfileStore owner) {
        super();
        this.owner = owner;
    }

    public int compare(Object lhs, Object rhs) {
        long lhsTime = ((Callback)lhs).getLastContact().getTime();
        long rhsTime = ((Callback)rhs).getLastContact().getTime();
        if (lhsTime > rhsTime)
            return -1;
        if (lhsTime < rhsTime)
            return 1;
        return 0;
    }

    DateComparator(ProfileStore owner, AccessMarker marker) {
        this(owner);
    }
}
