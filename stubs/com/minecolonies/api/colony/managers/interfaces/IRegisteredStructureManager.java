// Stand-in for MineColonies' IRegisteredStructureManager: a colony's buildings by position.
package com.minecolonies.api.colony.managers.interfaces;

import com.minecolonies.api.colony.buildings.IBuilding;

import java.util.Map;

import net.minecraft.core.BlockPos;

public interface IRegisteredStructureManager {
    Map<BlockPos, IBuilding> getBuildings();

    IBuilding getBuilding(BlockPos pos);
}
