// Stand-in for MineColonies' ICraftingBuildingModule: a module holding learned recipes.
package com.minecolonies.api.colony.buildings.modules;

import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public interface ICraftingBuildingModule extends IBuildingModule {
    List<IToken<?>> getRecipes();

    boolean isDisabled(IToken<?> token);

    IRecipeStorage getFirstRecipe(ItemStack stack);

    IRecipeStorage getFirstRecipe(Predicate<ItemStack> stackPredicate);

    IRecipeStorage getFirstFulfillableRecipe(Predicate<ItemStack> stackPredicate, int count, boolean considerReservation);

    ItemStack getCraftingTool(AbstractEntityCitizen worker);

    float getCraftingLuck(AbstractEntityCitizen worker);
}
