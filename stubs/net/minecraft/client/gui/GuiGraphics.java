// Stand-in for Minecraft 1.20.1's GuiGraphics: keeps the strings, items and fills it is asked to draw, so a run can read what a screen shows.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public record DrawnString(String text, int x, int y, int color) {
    }

    public final List<DrawnString> strings = new ArrayList<>();
    public final List<ItemStack> items = new ArrayList<>();
    public int fills;
    private final PoseStack pose = new PoseStack();

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        strings.add(new DrawnString(text, x, y, color));
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) { fills++; }

    public void m_280480_(ItemStack stack, int x, int y) { items.add(stack); }

    /** renderItemDecorations: the stack count when above one. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        if (stack.m_41613_() > 1) {
            m_280056_(font, String.valueOf(stack.m_41613_()), x, y, 0xFFFFFFFF, true);
        }
    }

    public PoseStack m_280168_() { return pose; }

    /** Everything drawn as text, one string a line. */
    public String text() {
        StringBuilder text = new StringBuilder();
        strings.forEach(s -> text.append(s.text()).append('\n'));
        return text.toString();
    }
}
