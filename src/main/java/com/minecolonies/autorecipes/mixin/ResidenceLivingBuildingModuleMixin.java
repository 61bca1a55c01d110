/*
 * Replaces the living module's maximum with the capacity from ResidenceCapacityService. It also
 * lets that service advance the building's residence each time the module receives a colony tick.
 */
package com.minecolonies.autorecipes.mixin;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.autorecipes.residence.ResidenceCapacityService;
import com.minecolonies.core.colony.buildings.modules.LivingBuildingModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the residence capacity to the living module and ticks the residence
 * on each colony tick.
 */
@Mixin(value = LivingBuildingModule.class, remap = false)
public abstract class ResidenceLivingBuildingModuleMixin
{
    /**
     * Cancelling at HEAD skips the original computation entirely. Unlike the home module hook, the
     * result is not compared with the original value.
     */
    @Inject(method = "getModuleMax", at = @At("HEAD"), cancellable = true)
    private void autoRecipes$getResidenceModuleMax(final CallbackInfoReturnable<Integer> cir)
{
    final IBuilding building = ((AbstractBuildingModule) (Object) this).getBuilding();
    cir.setReturnValue(ResidenceCapacityService.getCapacity(building));
}

    /**
     * Injected at TAIL, so the residence tick runs only after the module's own onColonyTick logic
     * completes normally.
     */
    @Inject(method = "onColonyTick", at = @At("TAIL"))
    private void autoRecipes$tickResidence(final IColony colony, final CallbackInfo ci)
    {
        final IBuilding building = ((AbstractBuildingModule) (Object) this).getBuilding();
        ResidenceCapacityService.tickResidence(building);
    }

}
