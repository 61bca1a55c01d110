// Stand-in for MineColonies' IColony.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.managers.interfaces.ICitizenManager;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.IPermissions;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface IColony {
    int getID();

    String getName();

    ResourceKey<Level> getDimension();

    Level getWorld();

    BlockPos getCenter();

    IPermissions getPermissions();

    IRequestManager getRequestManager();

    IRegisteredStructureManager getServerBuildingManager();

    ICitizenManager getCitizenManager();

    List<Player> getMessagePlayerEntities();

    IRequester getRequesterBuildingForPosition(BlockPos pos);

    void markDirty();
}
