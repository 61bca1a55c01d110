/*
 * Decides which jobs and buildings get bridge handling: only the builder and miner jobs count, and
 * a building counts when one of its crafting modules is a SimpleCraftingModule whose job entry,
 * read through the mixin accessor, is one of them.
 */
package com.minecolonies.autorecipes.bridge;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.jobs.ModJobs;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.autorecipes.mixin.AbstractCraftingBuildingModuleAccessor;
import com.minecolonies.core.colony.buildings.modules.SimpleCraftingModule;

/**
 * Bridge-hut support check: a building is supported when it has a simple crafting module
 * belonging to a supported job.
 */
public final class BridgeJobFilter {
    private BridgeJobFilter() {}

    public static boolean isSupportedBridgeJob(final JobEntry jobEntry) {
        if (jobEntry == null) {
            return false;
        }
        // Compares by identity against the registered builder and miner entries, so every other
        // job entry is rejected.
        return jobEntry == ModJobs.builder.get() || jobEntry == ModJobs.miner.get();
    }

    public static boolean isSupportedBridgeBuilding(final IBuilding building) {
        if (building == null) {
            return false;
        }
        for (final ICraftingBuildingModule module : building.getModulesByType(ICraftingBuildingModule.class)) {
            // The module must be both a SimpleCraftingModule and an accessor. The first match ends
            // the scan, and a building with no crafting modules returns false.
            if (module instanceof SimpleCraftingModule
                    && module instanceof AbstractCraftingBuildingModuleAccessor accessor
                    && isSupportedBridgeJob(accessor.autoRecipes$getJobEntry())) {
                return true;
            }
        }
        return false;
    }
}
