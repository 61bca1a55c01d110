package com.minecolonies.autorecipes.mixin;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.api.colony.buildings.modules.stat.IStat;
import com.minecolonies.autorecipes.residence.ResidenceCapacityService;
import com.minecolonies.core.colony.buildings.modules.HomeBuildingModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raises the home module's maximum inhabitants to at least the residence capacity.
 */
@Mixin(value = HomeBuildingModule.class, remap = false)
public abstract class ResidenceHomeBuildingModuleMixin
{
/**
 * Cancelling at HEAD means the original getMaxInhabitants body never runs. The capacity is read
 * each time the returned stat is applied; for example, a previous value of 4 and a capacity of 6
 * give 6.
 */
@Inject(method = "getMaxInhabitants", at = @At("HEAD"), cancellable = true)
private void autoRecipes$getResidenceMaxInhabitants(CallbackInfoReturnable<IStat<Integer>> cir)
{
    final IBuilding building = ((AbstractBuildingModule) (Object) this).getBuilding();
    
    // The stat keeps the larger of the previous value and the residence capacity.
    cir.setReturnValue(previous -> Math.max(previous, ResidenceCapacityService.getCapacity(building)));
}
}
