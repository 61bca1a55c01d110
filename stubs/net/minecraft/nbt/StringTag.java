// Stand-in for Minecraft 1.20.1's StringTag: one string value.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag m_129297_(String value) { return new StringTag(value); }

    public String m_7916_() { return value; }

    @Override public Tag m_6426_() { return this; }

    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }

    @Override public int hashCode() { return value.hashCode(); }

    /**
     * Wraps the text in double quotes without escaping quotes or backslashes, unlike Minecraft,
     * which escapes them.
     */
    @Override public String toString() { return '"' + value + '"'; }
}
