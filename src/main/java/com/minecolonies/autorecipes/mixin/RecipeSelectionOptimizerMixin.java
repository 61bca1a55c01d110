package com.minecolonies.autorecipes.mixin;

import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.autorecipes.optimizer.RecipeSelectionOptimizer;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes predicate-based recipe lookup of crafting modules through {@link RecipeSelectionOptimizer}.
 */
@Mixin(value = AbstractCraftingBuildingModule.class, remap = false)
public abstract class RecipeSelectionOptimizerMixin
{
    @Shadow @Final protected List<IToken<?>> recipes;
    @Shadow @Final protected List<IToken<?>> disabledRecipes;

    /**
     * Replaces the returned recipe with the one chosen by the optimizer, which receives
     * the original result.
     *
     * @param stackPredicate the MineColonies stack matcher being applied.
     * @param cir callback holding the recipe selected by the unmodified implementation.
     */
    @Inject(method = "getFirstRecipe(Ljava/util/function/Predicate;)Lcom/minecolonies/api/crafting/IRecipeStorage;",
        at = @At("RETURN"),
        cancellable = true)
    private void autoRecipes$selectLightweightRecipe(final Predicate<ItemStack> stackPredicate,
        final CallbackInfoReturnable<IRecipeStorage> cir)
    {
        // The cast goes through Object because the mixin class is not a subtype of the module at
        // compile time. At runtime, this is the module.
        final AbstractBuildingModule self = (AbstractBuildingModule) (Object) this;
        final AbstractBuilding building = (AbstractBuilding) self.getBuilding();
        final IRecipeStorage original = cir.getReturnValue();
        // This runs at every return of getFirstRecipe(Predicate). The original result, which may
        // be null, is passed along, and the shadowed lists are handed over as they are.
        final IRecipeStorage optimized = RecipeSelectionOptimizer.selectRecipe(building,
            recipes,
            disabledRecipes,
            stackPredicate,
            original);
        // Whatever the optimizer returns, null included, replaces the original result.
        cir.setReturnValue(optimized);
    }
}
