// Stand-in for MineColonies' IColonyManager: the server's colonies, the recipe manager and the client's colony and building views.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.buildings.views.IBuildingView;
import com.minecolonies.api.crafting.IRecipeManager;
import com.minecolonies.core.colony.ColonyManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface IColonyManager {
    /**
     * Returns the core ColonyManager directly; MineColonies obtains the manager through the API
     * instance instead.
     */
    static IColonyManager getInstance() { return ColonyManager.INSTANCE; }

    IColony getColonyByDimension(int id, ResourceKey<Level> dimension);

    List<IColony> getAllColonies();

    List<IColony> getColonies(Level level);

    IColony getColonyByPosFromWorld(Level level, BlockPos pos);

    IRecipeManager getRecipeManager();

    IBuildingView getBuildingView(ResourceKey<Level> dimension, BlockPos pos);

    IColonyView getColonyView(int id, ResourceKey<Level> dimension);

    void openReactivationWindow(BlockPos pos);
}
