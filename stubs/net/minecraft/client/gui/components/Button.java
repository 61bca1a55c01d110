// Stand-in for Minecraft 1.20.1's Button: a widget that runs its OnPress when clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    /** DEFAULT_NARRATION */
    protected static final CreateNarration f_252438_ = message -> message.get();
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** onPress */
    public void m_5691_() { onPress.m_93750_(this); }

    @Override public void m_5716_(double mouseX, double mouseY) { m_5691_(); }

    /**
     * Draws nothing, unlike Minecraft's Button, which draws its background and label.
     */
    @Override public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public interface CreateNarration {
        Component createNarrationMessage(java.util.function.Supplier<Component> message);
    }

    public interface OnPress {
        void m_93750_(Button button);
    }
}
