package unnamed;

// marker type that selects the package-level KeyComparator constructor
class AccessMarker {
}
