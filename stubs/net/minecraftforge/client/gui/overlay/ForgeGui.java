// Stand-in for Forge 1.20.1's ForgeGui: the in-game HUD that draws the registered overlays in order.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class ForgeGui {
    public record Overlay(ResourceLocation id, IGuiOverlay overlay) {
    }

    public final List<Overlay> overlays = new ArrayList<>();

    public void render(GuiGraphics graphics, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        for (Overlay overlay : overlays) {
            overlay.overlay().render(this, graphics, partialTick, minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_());
        }
    }
}
