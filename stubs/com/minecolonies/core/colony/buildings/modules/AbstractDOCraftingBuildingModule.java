// Stand-in for MineColonies' AbstractDOCraftingBuildingModule: a crafting module that cuts Domum Ornamentum blocks.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.crafting.ModCraftingTypes;
import com.minecolonies.api.util.OptionalPredicate;

import java.util.Set;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractDOCraftingBuildingModule extends AbstractCraftingBuildingModule {
    protected AbstractDOCraftingBuildingModule(JobEntry jobEntry, OptionalPredicate<ItemStack> validator) {
        super(jobEntry, Set.of(ModCraftingTypes.LARGE_CRAFTING.get()), validator);
    }
}
