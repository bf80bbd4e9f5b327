/*
 * A string-to-string map that keeps its entry count in the public size field and can be frozen
 * against further puts.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class StringMap extends LinkedHashMap<String, String> {
    public int size;
    private boolean frozen;

    public StringMap(int capacity) {
        super(Math.max(capacity, 1));
    }

    @Override
    public String put(String key, String value) {
        if (frozen) {
            throw new UnsupportedOperationException("immutable map");
        }
        String old = super.put(key, value);
        size = super.size();
        return old;
    }

    @Override
    public MapEntries entrySet() {
        return new MapEntries(super.entrySet());
    }

    void freeze() {
        frozen = true;
    }
}
