// Stand-in for MineColonies' ClassicRecipe: shows the primary output.
package com.minecolonies.api.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class ClassicRecipe extends AbstractRecipeType<IRecipeStorage> {
    public ClassicRecipe(IRecipeStorage recipe) {
        super(recipe);
    }

    @Override public List<ItemStack> getOutputDisplayStacks() { return List.of(recipe.getPrimaryOutput()); }
}
