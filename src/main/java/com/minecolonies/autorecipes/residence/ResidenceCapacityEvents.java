/*
 * Keeps residence capacity current when beds are placed or broken on the server. A placed bed
 * triggers an immediate refresh of the residence that owns it. A broken bed is queued in a shared
 * list and refreshed at the end of a later level tick. Each refresh clears the capacity cache,
 * recounts the beds, recalculates the colony's maximum citizens and marks the building dirty.
 */
package com.minecolonies.autorecipes.residence;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.autorecipes.AutoRecipesConfig;
import com.minecolonies.autorecipes.AutoRecipesMod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ResidenceCapacityEvents
{
    /**
     * Static and shared by all dimensions. Entries leave the list only when a tick of their own
     * dimension runs them, so entries for a dimension that never ticks again stay queued.
     */
    private static final List<PendingRefresh> PENDING_REFRESHES = new ArrayList<>();

    private ResidenceCapacityEvents()
    {
    }

    @SubscribeEvent
    public static void onBlockPlaced(final BlockEvent.EntityPlaceEvent event)
    {
        // Client levels are ignored, and the level must be a full Level because the residence
        // lookup and the refresh need one.
        if (event.getLevel().m_5776_() || !(event.getLevel() instanceof Level world))
        {
            return;
        }

        if (event.getPlacedBlock().m_60734_() instanceof BedBlock)
        {
            // On placement the bed is already in the world, so the refresh can run at once.
            refreshResidenceAt(world, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(final BlockEvent.BreakEvent event)
    {
        if (event.getLevel().m_5776_() || !(event.getLevel() instanceof Level world))
        {
            return;
        }

        if (event.getState().m_60734_() instanceof BedBlock)
        {
            // Refresh on the next tick, after the bed has actually been removed.
            PENDING_REFRESHES.add(new PendingRefresh(world.m_46472_().m_135782_().toString(), event.getPos().m_7949_(), world.m_46467_() + 1L));
        }
    }

    @SubscribeEvent
    public static void onLevelTick(final TickEvent.LevelTickEvent event)
    {
        // Only the END phase of a server level tick processes the queue, so each due entry runs
        // once per level tick pass.
        if (event.phase != TickEvent.Phase.END || event.level.m_5776_())
        {
            return;
        }

        final Iterator<PendingRefresh> iterator = PENDING_REFRESHES.iterator();
        while (iterator.hasNext())
        {
            final PendingRefresh refresh = iterator.next();
            // An entry due at 101 runs on the first END tick of its own dimension with game time
            // 101 or later. Entries for other dimensions are skipped and stay queued.
            if (refresh.dimension().equals(event.level.m_46472_().m_135782_().toString()) && event.level.m_46467_() >= refresh.executeAtTick())
            {
                refreshResidenceAt(event.level, refresh.pos());
                iterator.remove();
            }
        }
    }

    private static void refreshResidenceAt(final Level world, final BlockPos pos)
    {
        // Beds outside every residence's bounds need no refresh.
        final IBuilding building = ResidenceBuildingLookup.findOwningResidence(world, pos);
        if (building == null)
        {
            return;
        }

        // Removing the cache entry makes getCapacity rescan instead of reusing a count taken
        // before the bed changed.
        ResidenceCapacityService.invalidate(building);
        final int capacity = ResidenceCapacityService.getCapacity(building);
        // The colony's citizen limit is recalculated after the cache is cleared, so the new
        // capacity is used.
        building.getColony().getCitizenManager().calculateMaxCitizens();
        building.markDirty();
        if (AutoRecipesConfig.RESIDENCE_LOG_CAPACITY_CHANGES.get())
        {
            AutoRecipesMod.LOGGER.info("[auto_recipes/residence] Bed block changed in residence {}, refreshed capacity={}", building.getPosition(), capacity);
        }
    }

    private record PendingRefresh(String dimension, BlockPos pos, long executeAtTick)
    {
    }
}
