// Stand-in for Minecraft 1.20.1's CompoundTag: named values in insertion order.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, while Minecraft's CompoundTag uses a HashMap with no set
     * order.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean m_128441_(String key) { return values.containsKey(key); }

    public void m_128473_(String key) { values.remove(key); }

    public Set<String> m_128431_() { return values.keySet(); }

    public boolean m_128456_() { return values.isEmpty(); }

    public void m_128365_(String key, Tag tag) { values.put(key, tag); }

    public void m_128359_(String key, String value) { values.put(key, value); }

    public void m_128405_(String key, int value) { values.put(key, value); }

    public String m_128461_(String key) { return values.get(key) instanceof String s ? s : ""; }

    public int m_128451_(String key) { return values.get(key) instanceof Integer i ? i : 0; }

    public CompoundTag m_128469_(String key) { return values.get(key) instanceof CompoundTag t ? t : new CompoundTag(); }

    /** getList: the list under key when it holds the given element type (8 = strings, 10 = compounds). */
    public ListTag m_128437_(String key, int type) {
        // The type argument is ignored. Minecraft returns an empty ListTag when a non-empty list
        // holds a different element type.
        return values.get(key) instanceof ListTag list ? list : new ListTag();
    }

    /** Raw value access for encoders. */
    public Object get(String key) { return values.get(key); }

    public void put(String key, Object value) { values.put(key, value); }

    @Override public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value instanceof Tag tag ? tag.m_6426_() : value));
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }

    @Override public int hashCode() { return values.hashCode(); }

    @Override public String toString() { return values.toString(); }
}
