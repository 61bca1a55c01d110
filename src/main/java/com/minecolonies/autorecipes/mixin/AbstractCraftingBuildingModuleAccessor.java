package com.minecolonies.autorecipes.mixin;

import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for MineColonies crafting modules.
 *
 * <p>This deliberately exposes only state required by the compatibility bridge.</p>
 */
@Mixin(value = AbstractCraftingBuildingModule.class, remap = false)
public interface AbstractCraftingBuildingModuleAccessor
{
    /**
     * Names must match the target fields exactly, and remap = false keeps them unmapped.
     * SimpleCraftingModuleBridgeMixin reads both through these getters.
     */
    @Accessor("building")
    AbstractBuilding autoRecipes$getBuilding();

    @Accessor("jobEntry")
    JobEntry autoRecipes$getJobEntry();
}
