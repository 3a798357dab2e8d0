package lib.util.collection;

import java.util.HashMap;

/** The package groups of each operator, by operator id. */
public class PackageGroupList<K, V> extends HashMap<K, V> {
}
