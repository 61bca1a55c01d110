/*
 * Hooks bed placement and bed removal in the bed module. After each change it clears the cached
 * residence capacity of the owning building. When a colony exists, it also has the citizen manager
 * recompute the colony's citizen limit and marks the building dirty. Both hooks run at the method
 * tail, after the original handling has finished.
 */
package com.minecolonies.autorecipes.mixin;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.autorecipes.residence.ResidenceCapacityService;
import com.minecolonies.core.colony.buildings.modules.BedHandlingModule;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Recomputes colony population as soon as a bed is placed or removed.
 */
@Mixin(value = BedHandlingModule.class, remap = false)
public abstract class ResidenceBedHandlingModuleMixin
{
    /**
     * The hook never inspects blockState, so any placement reported to this module triggers a
     * recalculation.
     */
    @Inject(method = "onBlockPlacedInBuilding", at = @At("TAIL"))
    private void autoRecipes$refreshResidenceAfterBedPlaced(final BlockState blockState,
        final BlockPos pos,
        final Level world,
        final CallbackInfo ci)
{
    recalculateCapacity();
}

    @Inject(method = "removeBed", at = @At("TAIL"))
    private void autoRecipes$refreshResidenceAfterBedRemoved(final BlockPos pos, final CallbackInfo ci)
{
    recalculateCapacity();
}

    /**
     * Invalidates the cached residence capacity and recalculates the colony's citizen limit.
     */
    private void recalculateCapacity()
    {
        final IBuilding building = ((AbstractBuildingModule) (Object) this).getBuilding();
        // Invalidation happens before the colony check, so the stale capacity is dropped even when
        // no recalculation follows.
        ResidenceCapacityService.invalidate(building);
        if (building != null && building.getColony() != null)
        {
            building.getColony().getCitizenManager().calculateMaxCitizens();
            building.markDirty();
        }
    }
}
