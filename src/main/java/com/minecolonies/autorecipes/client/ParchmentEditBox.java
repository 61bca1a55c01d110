/*
 * Text box that draws its own text, hint and cursor in the parchment ink colours without calling
 * the base drawing, so it keeps its own copies of the font and hint.
 */
package com.minecolonies.autorecipes.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class ParchmentEditBox extends EditBox
{
    private final Font parchmentFont;
    private Component parchmentHint = Component.m_237119_();

    ParchmentEditBox(final Font font, final int x, final int y, final int width, final int height, final Component message)
    {
        super(font, x, y, width, height, message);
        this.parchmentFont = font;
    }

    @Override
    public void m_257771_(final Component hint)
    {
        // Records the hint for drawing; null is stored as an empty component.
        super.m_257771_(hint);
        this.parchmentHint = hint == null ? Component.m_237119_() : hint;
    }

    @Override
    public void m_87963_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick)
    {
        // Nothing is drawn while f_93624_ is false.
        if (!f_93624_)
        {
            return;
        }

        final String value = m_94155_();
        final int textX = m_252754_() + 3;
        final int textY = m_252907_() + (m_93694_() - 8) / 2;
        final int availableWidth = Math.max(1, m_5711_() - 6);
        final int cursor = Math.max(0, Math.min(m_94207_(), value.length()));
        // Skip leading characters until the text before the cursor fits the box
        int start = 0;
        // Example: in a 100-wide box (94 usable), typing at the end of a long value drops
        // characters from the left until the text up to the cursor measures at most 93 pixels.
        while (start < cursor && parchmentFont.m_92895_(value.substring(start, cursor)) > availableWidth - 1)
        {
            start++;
        }

        final String visibleValue = parchmentFont.m_92834_(value.substring(start), availableWidth);
        // The hint shows only when no value text is visible, such as when the value is empty.
        if (visibleValue.isEmpty())
        {
            if (!parchmentHint.getString().isEmpty())
            {
                graphics.m_280614_(parchmentFont, parchmentHint, textX, textY, ParchmentTerminalTheme.FADED_INK, false);
            }
        }
        else
        {
            graphics.m_280056_(parchmentFont, visibleValue, textX, textY, ParchmentTerminalTheme.INK, false);
        }

        // The 1-pixel cursor bar is drawn only when m_93696_ is true, placed at the width of the
        // visible text before the cursor.
        if (m_93696_())
        {
            final int cursorX = textX + parchmentFont.m_92895_(value.substring(start, cursor));
            graphics.m_280509_(cursorX, textY - 1, cursorX + 1, textY + 9, ParchmentTerminalTheme.INK);
        }
    }
}
