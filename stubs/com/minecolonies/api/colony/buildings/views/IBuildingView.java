// Stand-in for MineColonies' IBuildingView: the client's view of a hut, with its module views and window.
package com.minecolonies.api.colony.buildings.views;

import com.minecolonies.api.colony.buildings.modules.IBuildingModuleView;

import net.minecraft.core.BlockPos;

public interface IBuildingView {
    BlockPos getID();

    IBuildingModuleView getModuleView(int runtimeId);

    void openGui(boolean shouldOpenInv);
}
