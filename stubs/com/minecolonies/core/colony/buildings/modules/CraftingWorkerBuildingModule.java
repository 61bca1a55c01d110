// Stand-in for MineColonies' crafting modules of workshop huts (the crafting types and validator of one job).
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.crafting.registry.CraftingType;
import com.minecolonies.api.util.OptionalPredicate;

import java.util.Set;

import net.minecraft.world.item.ItemStack;

public class CraftingWorkerBuildingModule extends AbstractCraftingBuildingModule {
    public CraftingWorkerBuildingModule(JobEntry jobEntry, Set<CraftingType> craftingTypes, OptionalPredicate<ItemStack> validator) {
        super(jobEntry, craftingTypes, validator);
    }
}
