// Stand-in for Minecraft 1.20.1's Window: screen size in pixels and GUI-scaled.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private final int scale;

    public Window(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public int m_85443_() { return width; }

    public int m_85444_() { return height; }

    public int m_85445_() { return width / scale; }

    public int m_85446_() { return height / scale; }
}
