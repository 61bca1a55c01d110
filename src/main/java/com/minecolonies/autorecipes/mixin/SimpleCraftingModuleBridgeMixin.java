/*
 * Extends the resolver list that a simple crafting module creates. After the original list is
 * built, it appends a bridged request resolver and a bridged production resolver. This happens
 * only when the module has a building with a colony and a job accepted by BridgeJobFilter. The
 * building and job are read through AbstractCraftingBuildingModuleAccessor. Both new resolvers get
 * fresh tokens from the colony request manager's factory controller. The final list is returned as
 * an unmodifiable copy.
 */
package com.minecolonies.autorecipes.mixin;

import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.factory.IFactoryController;
import com.minecolonies.api.colony.requestsystem.resolver.IRequestResolver;
import com.minecolonies.api.util.constant.TypeConstants;
import com.minecolonies.autorecipes.bridge.BridgeJobFilter;
import com.minecolonies.autorecipes.bridge.BridgedCraftingProductionResolver;
import com.minecolonies.autorecipes.bridge.BridgedCraftingRequestResolver;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.SimpleCraftingModule;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the Auto-Recipes bridge resolvers to crafters whose job the bridge supports.
 */
@Mixin(value = SimpleCraftingModule.class, remap = false)
public abstract class SimpleCraftingModuleBridgeMixin
{
    @Inject(method = "createResolvers", at = @At("RETURN"), cancellable = true)
    private void autoRecipes$appendBridgeResolvers(CallbackInfoReturnable<List<IRequestResolver<?>>> callback)
    {
        // The cast relies on the accessor mixin applied to AbstractCraftingBuildingModule.
        final AbstractCraftingBuildingModuleAccessor accessor = (AbstractCraftingBuildingModuleAccessor) this;
        final AbstractBuilding building = accessor.autoRecipes$getBuilding();
        final JobEntry jobEntry = accessor.autoRecipes$getJobEntry();
        if (building == null || jobEntry == null || building.getColony() == null || !BridgeJobFilter.isSupportedBridgeJob(jobEntry))
        {
            // Returning without setReturnValue leaves the original resolver list untouched.
            return;
        }

        final List<IRequestResolver<?>> resolvers = new ArrayList<>(callback.getReturnValue());
        // If a bridged request resolver is already in the list, nothing is appended, which
        // prevents a second pair of bridged resolvers.
        if (resolvers.stream().anyMatch(BridgedCraftingRequestResolver.class::isInstance))
        {
            return;
        }

        final IFactoryController factoryController = building.getColony().getRequestManager().getFactoryController();
        resolvers.add(new BridgedCraftingRequestResolver(building.getRequester().getLocation(),
            factoryController.getNewInstance(TypeConstants.ITOKEN),
            jobEntry));
        resolvers.add(new BridgedCraftingProductionResolver(building.getRequester().getLocation(),
            factoryController.getNewInstance(TypeConstants.ITOKEN),
            jobEntry));

        callback.setReturnValue(List.copyOf(resolvers));
    }
}
