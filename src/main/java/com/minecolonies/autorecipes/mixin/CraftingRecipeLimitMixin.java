/*
 * Raises the value reported by getMaxRecipes so that every crafting module allows at least 160
 * recipes. Any higher limit that the module already reports is kept.
 */
package com.minecolonies.autorecipes.mixin;

import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raises the maximum recipe count of crafting modules to a fixed minimum.
 */
@Mixin(value = AbstractCraftingBuildingModule.class, remap = false)
public abstract class CraftingRecipeLimitMixin
{
    private static final int AUTO_RECIPES_MIN_RECIPE_LIMIT = 160;

    @Inject(method = "getMaxRecipes", at = @At("RETURN"), cancellable = true)
    private void autoRecipes$raiseRecipeLimit(final CallbackInfoReturnable<Integer> cir)
    {
        // Example: an original limit of 10 becomes 160, and an original limit of 200 stays 200.
        cir.setReturnValue(Math.max(AUTO_RECIPES_MIN_RECIPE_LIMIT, cir.getReturnValueI()));
    }
}
