// Stand-in for MineColonies' MultiOutputRecipe: shows the primary and every alternate output.
package com.minecolonies.api.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class MultiOutputRecipe extends AbstractRecipeType<IRecipeStorage> {
    public MultiOutputRecipe(IRecipeStorage recipe) {
        super(recipe);
    }

    @Override public List<ItemStack> getOutputDisplayStacks() {
        List<ItemStack> outputs = new ArrayList<>(List.of(recipe.getPrimaryOutput()));
        outputs.addAll(recipe.getAlternateOutputs());
        return outputs;
    }
}
