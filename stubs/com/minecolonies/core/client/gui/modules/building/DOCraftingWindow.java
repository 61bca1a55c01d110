// Stand-in for MineColonies' Domum Ornamentum crafting window, shown as the client's screen.
package com.minecolonies.core.client.gui.modules.building;

import com.minecolonies.core.colony.buildings.moduleviews.DOCraftingModuleView;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class DOCraftingWindow extends net.minecraft.client.gui.screens.Screen {
    private final DOCraftingModuleView moduleView;

    public DOCraftingWindow(DOCraftingModuleView moduleView) {
        super(Component.m_237113_("Domum Ornamentum crafting"));
        this.moduleView = moduleView;
    }

    public DOCraftingModuleView getModuleView() { return moduleView; }

    public void open() { Minecraft.m_91087_().m_91152_(this); }
}
