// Stand-in for MineColonies' GenericRecipeUtils: drops the input alternatives a validator rejects.
package com.minecolonies.core.colony.crafting;

import com.minecolonies.api.crafting.GenericRecipe;
import com.minecolonies.api.crafting.IGenericRecipe;
import com.minecolonies.api.util.OptionalPredicate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class GenericRecipeUtils {
    private GenericRecipeUtils() {
    }

    public static IGenericRecipe filterInputs(IGenericRecipe recipe, OptionalPredicate<ItemStack> validator) {
        List<List<ItemStack>> inputs = new ArrayList<>();
        for (List<ItemStack> slot : recipe.getInputs()) {
            inputs.add(slot.stream().filter(stack -> validator.test(stack).orElse(true)).toList());
        }
        return new GenericRecipe(recipe.getRecipeId(), recipe.getPrimaryOutput(), recipe.getAllMultiOutputs(), recipe.getAdditionalOutputs(),
            inputs, recipe.getGridSize(), recipe.getIntermediate(), recipe.getLootTable(), recipe.getRequiredTool());
    }
}
