/*
 * Finds the residence whose bounds contain a block position. It searches the colony at that
 * position first and then every colony in the world. Within a colony, only buildings with a living
 * module that contain the position are candidates, and the nearest one is chosen.
 */
package com.minecolonies.autorecipes.residence;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.autorecipes.MineColoniesCompat;
import com.minecolonies.core.colony.buildings.modules.LivingBuildingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

final class ResidenceBuildingLookup
{
    private ResidenceBuildingLookup()
    {
    }

    /**
     * The colony found by position is tried first as the likely owner. The full scan over all
     * colonies covers positions whose containing residence belongs to a different colony. Null
     * means no residence in any colony contains the position.
     */
    static IBuilding findOwningResidence(final Level world, final BlockPos pos)
    {
        final IColony colony = IColonyManager.getInstance().getColonyByPosFromWorld(world, pos);
        final IBuilding localBuilding = findResidenceInColony(colony, pos);
        if (localBuilding != null)
        {
            return localBuilding;
        }

        for (final IColony candidate : IColonyManager.getInstance().getColonies(world))
        {
            final IBuilding building = findResidenceInColony(candidate, pos);
            if (building != null)
            {
                return building;
            }
        }

        return null;
    }

    private static IBuilding findResidenceInColony(final IColony colony, final BlockPos pos)
    {
        // Nearest residence wins; ties are broken by the packed hut position.
        return buildingsFor(colony)
            .stream()
            .filter(building -> building.hasModule(LivingBuildingModule.class))
            .filter(building -> building.isInBuilding(pos))
            .min(Comparator.comparingDouble((IBuilding building) -> building.getPosition().m_123331_(pos))
                .thenComparingLong(building -> building.getPosition().m_121878_()))
            .orElse(null);
    }

    private static Collection<IBuilding> buildingsFor(final IColony colony)
    {
        final IRegisteredStructureManager manager = MineColoniesCompat.getBuildingManager(colony);
        // The building map's values are copied into a list so the stream runs over a snapshot. A
        // colony without a building manager contributes no candidates.
        return manager == null ? List.of() : new ArrayList<>(manager.getBuildings().values());
    }
}
