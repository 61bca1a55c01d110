// Stand-in for Minecraft 1.20.1's Tuple: a pair of values.
package net.minecraft.util;

public class Tuple<A, B> {
    private final A a;
    private final B b;

    public Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A m_14418_() { return a; }

    public B m_14419_() { return b; }
}
