package com.minecolonies.autorecipes.mixin;

import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the module's recipes dirty when a recipe is toggled.
 */
@Mixin(value = AbstractCraftingBuildingModule.class, remap = false)
public abstract class CraftingModuleToggleRefreshMixin
{
    @Shadow private boolean recipesDirty;

    /**
     * Flags the recipe list as dirty after a toggle.
     *
     * @param recipeLocation the toggled entry position.
     * @param ci available only for the Mixin callback contract.
     */
    @Inject(method = "toggle", at = @At("TAIL"))
    private void autoRecipes$markRecipesDirtyAfterToggle(final int recipeLocation, final CallbackInfo ci)
    {
        // Injected at TAIL, so the flag is set only when toggle reaches its final return. An early
        // return or an exception leaves it unchanged.
        recipesDirty = true;
    }
}
