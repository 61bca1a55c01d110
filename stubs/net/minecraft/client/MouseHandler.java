// Stand-in for Minecraft 1.20.1's MouseHandler: the cursor position and grab state.
package net.minecraft.client;

public class MouseHandler {
    private double x;
    private double y;
    private final boolean grabbed = false;

    public double m_91589_() { return x; }

    public double m_91594_() { return y; }

    public boolean m_91600_() { return grabbed; }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
