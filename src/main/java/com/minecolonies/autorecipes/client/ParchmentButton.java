package com.minecolonies.autorecipes.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A button drawn in the parchment style of the terminal; an inactive button is drawn faded and
 * ignores clicks.
 */
final class ParchmentButton extends Button
{
    ParchmentButton(final int x, final int y, final int width, final int height, final Component message, final Button.OnPress onPress)
    {
        super(x, y, width, height, message, onPress, f_252438_);
    }

    @Override
    public void m_87963_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick)
    {
        ParchmentTerminalTheme.drawButton(graphics, Minecraft.m_91087_().f_91062_, m_252754_(), m_252907_(), m_5711_(), m_93694_(),
            m_6035_().getString(), m_198029_(), f_93623_);
    }
}
