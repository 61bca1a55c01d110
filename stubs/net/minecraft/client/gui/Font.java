// Stand-in for Minecraft 1.20.1's Font: six pixels a character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public int m_92895_(String text) { return text.length() * CHAR_WIDTH; }

    public int m_92852_(Component text) { return m_92895_(text.getString()); }

    /** plainSubstrByWidth: the longest prefix that fits. */
    public String m_92834_(String text, int width) { return text.substring(0, Math.min(text.length(), Math.max(0, width / CHAR_WIDTH))); }
}
