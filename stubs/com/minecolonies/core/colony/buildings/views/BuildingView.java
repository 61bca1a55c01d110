// Stand-in for MineColonies' building view: the client's copy of a hut, its module views, and its window.
package com.minecolonies.core.colony.buildings.views;

import com.minecolonies.api.colony.buildings.modules.IBuildingModuleView;
import com.minecolonies.api.colony.buildings.views.IBuildingView;
import com.minecolonies.core.client.gui.WindowHut;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

public class BuildingView implements IBuildingView {
    private final BlockPos id;
    private final List<IBuildingModuleView> moduleViews;

    public BuildingView(BlockPos id, List<IBuildingModuleView> moduleViews) {
        this.id = id;
        this.moduleViews = List.copyOf(moduleViews);
    }

    @Override public BlockPos getID() { return id; }

    @Override public IBuildingModuleView getModuleView(int runtimeId) {
        return moduleViews.stream().filter(v -> v.getProducerRuntimeId() == runtimeId).findFirst().orElse(null);
    }

    /**
     * This stub ignores shouldOpenInv, whereas MineColonies asks the server for the hut inventory
     * when it is true.
     */
    @Override public void openGui(boolean shouldOpenInv) { Minecraft.m_91087_().m_91152_(new WindowHut(this)); }
}
