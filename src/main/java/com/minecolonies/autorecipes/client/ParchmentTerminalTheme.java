/*
 * Static drawing helpers give the client screens a parchment look. Each helper paints layered
 * rectangles through GuiGraphics: the outer area goes down first, and inset panels or edge strips
 * are drawn over it, followed in some helpers by centered text. The button helpers share one text
 * rule. The label is shortened by trim to fit inside the button with a margin, then centered at a
 * vertical offset of at least 3. The scaled variant moves and scales the pose around a single text
 * draw. The class holds no state beyond its shared colour constants.
 */
package com.minecolonies.autorecipes.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class ParchmentTerminalTheme {
    static final int INK = 0xFF2A2118;
    static final int MUTED_INK = 0xFF625542;
    static final int FADED_INK = 0xFF8A7A62;
    static final int ACCENT_GREEN = 0xFF3E7B45;
    static final int ACCENT_RED = 0xFF9F3D36;

    private ParchmentTerminalTheme() {
    }

    /**
     * Each later call paints over the earlier ones, so the order matters. First comes the base,
     * then a panel inset by 2, then a 2-wide frame along all four edges, then a 1-wide line inset
     * by 5 inside that frame.
     */
    static void drawBook(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, 0xfff1e3c5);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, 0xfff8efd9);

        graphics.m_280509_(x, y, x + width, y + 2, 0xff5b3427);
        graphics.m_280509_(x, y + height - 2, x + width, y + height, 0xff5b3427);
        graphics.m_280509_(x, y, x + 2, y + height, 0xff5b3427);
        graphics.m_280509_(x + width - 2, y, x + width, y + height, 0xff5b3427);

        graphics.m_280509_(x + 5, y + 5, x + width - 5, y + 6, 0xffb99868);
        graphics.m_280509_(x + 5, y + height - 6, x + width - 5, y + height - 5, 0xffb99868);
        graphics.m_280509_(x + 5, y + 5, x + 6, y + height - 5, 0xffb99868);
        graphics.m_280509_(x + width - 6, y + 5, x + width - 5, y + height - 5, 0xffb99868);
    }

    static void drawBackdrop(GuiGraphics graphics, int width, int height) {
        graphics.m_280509_(0, 0, width, height, 0x26000000);
    }

    static void drawInset(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, 0xfff8f0dd);
        graphics.m_280509_(x, y, x + width, y + 1, 0xaa5a4a37);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, 0xaa5a4a37);
        graphics.m_280509_(x, y, x + 1, y + height, 0xaa5a4a37);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, 0xaa5a4a37);
    }

    static void drawRule(GuiGraphics graphics, int x, int y, int width) {
        graphics.m_280509_(x, y, x + width, y + 1, 0xaa5a4a37);
        graphics.m_280509_(x + 6, y + 1, x + width - 6, y + 2, 0x337A654A);
    }

    static void drawButton(GuiGraphics graphics, Font font, int x, int y, int width, int height, String text,
            boolean hovered, boolean enabled) {
        // A disabled button ignores hovered, because the nested choice only consults hovered when
        // enabled is true.
        graphics.m_280509_(x, y, x + width, y + height, enabled ? 0xffe8d4a7 : 0xffc8ba9d);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1,
                enabled ? hovered ? 0xffffeecb : 0xfff6e4bd : 0xffd7c8aa);
        graphics.m_280509_(x, y, x + width, y + 1, 0xff6b4931);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, 0xff6b4931);
        graphics.m_280509_(x, y, x + 1, y + height, 0xff6b4931);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, 0xff6b4931);
        // The label gets width minus 8 of room. Its vertical offset is (height - 8) / 2 but never
        // below 3: height 20 gives 6, and height 12 gives 3 instead of 2.
        drawCenteredText(graphics, font, trim(font, text, width - 8),
                x + width / 2, y + Math.max(3, (height - 8) / 2), enabled ? INK : FADED_INK);
    }

    static void drawWaxButton(GuiGraphics graphics, Font font, int x, int y, int width, int height, String text,
            boolean hovered) {
        drawWaxButton(graphics, font, x, y, width, height, text, hovered, 1.0F);
    }

    static void drawWaxButton(GuiGraphics graphics, Font font, int x, int y, int width, int height, String text,
            boolean hovered, float scale) {
        graphics.m_280509_(x, y, x + width, y + height, hovered ? 0xffb65046 : ACCENT_RED);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, hovered ? 0xffe87967 : 0xffd95b50);

        graphics.m_280509_(x, y, x + width, y + 2, 0xff54251f);
        graphics.m_280509_(x, y + height - 2, x + width, y + height, 0xff54251f);
        // Because the label is drawn scaled, its room is measured in unscaled units as width /
        // scale minus 8. For example, width 80 at scale 0.5 allows 152 units, which draw as 76.
        drawCenteredTextScaled(graphics, font, trim(font, text, (int)(width / scale) - 8), x + width / 2,
                y + Math.max(3, (height - 8) / 2), 0xfffff5e0, scale);
    }

    static void drawScrollTrack(GuiGraphics graphics, int x, int y, int bottom, int thumbY, int thumbHeight,
            boolean active) {
        graphics.m_280509_(x, y, x + 4, bottom, 0x665A4A37);
        // The thumb reaches one unit past the 4-wide track on each side. Its inner strip is inset
        // one unit at the top and bottom.
        graphics.m_280509_(x - 1, thumbY, x + 5, thumbY + thumbHeight,
                active ? 0xff866238 : 0xffb18a55);
        graphics.m_280509_(x, thumbY + 1, x + 4, thumbY + thumbHeight - 1, 0xffe6cb90);
    }

    static void drawCenteredText(GuiGraphics graphics, Font font, String text, int centerX, int y, int color) {
        graphics.m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, false);
    }

    static void drawCenteredTextScaled(GuiGraphics graphics, Font font, String text, int centerX, int y, int color,
            float scale) {
        // Centring uses the width after scaling, because the text is then drawn at 0,0 inside the
        // translated and scaled pose. The paired pose calls before and after the draw keep the
        // translation and scale limited to this text.
        float scaledWidth = font.m_92895_(text) * scale;
        float scaledX = centerX - scaledWidth / 2.0F;
        float scaledY = y;
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(scaledX, scaledY, 0.0F);
        pose.m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(font, text, 0, 0, color, false);
        pose.m_85849_();
    }

    static void drawCenteredText(GuiGraphics graphics, Font font, Component text, int centerX, int y, int color) {
        graphics.m_280614_(font, text, centerX - font.m_92852_(text) / 2, y, color, false);
    }

    private static String trim(Font font, String text, int maxWidth) {
        // Null text is treated as empty. When the text is too wide, it is cut to the room left
        // after the ellipsis width, clamped at 0, and then "..." is appended. For example,
        // maxWidth 50 with an ellipsis 9 wide keeps up to 41 units of text.
        String value = text == null ? "" : text;
        if (font.m_92895_(value) <= maxWidth) {
            return value;
        }

        return font.m_92834_(value, Math.max(0, maxWidth - font.m_92895_("...")))
                + "...";
    }
}
