/*
 * The entries of a StringMap, read-only.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MapEntries extends AbstractSet {
    private final Set entries;

    // Package-private, so only classes in this package can build one. StringMap.entrySet wraps its
    // live entry set in it.
    MapEntries(Set entries) {
        this.entries = entries;
    }

    @Override
    public Iterator iterator() {
        return entries.iterator();
    }

    @Override
    public int size() {
        return entries.size();
    }
}
