// Stand-in for MineColonies' IBuilding: a hut of a colony, with level, modules, area and open requests.
package com.minecolonies.api.colony.buildings;

import com.google.common.reflect.TypeToken;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.modules.IBuildingModule;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.token.IToken;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Tuple;

public interface IBuilding {
    BlockPos getID();

    BlockPos getPosition();

    IColony getColony();

    int getBuildingLevel();

    int getBuildingLevelEquivalent();

    BuildingEntry getBuildingType();

    String getBuildingDisplayName();

    String getCustomName();

    Tuple<BlockPos, BlockPos> getCorners();

    boolean isInBuilding(BlockPos pos);

    <T extends IBuildingModule> T getModule(Class<T> type);

    IBuildingModule getModule(int runtimeId);

    <T> List<T> getModulesByType(Class<T> type);

    boolean hasModule(Class<? extends IBuildingModule> type);

    Map<TypeToken<?>, Collection<IToken<?>>> getOpenRequestsByRequestableType();

    IRequester getRequester();

    void markDirty();
}
