// Stand-in for MineColonies' IGenericRecipe: a recipe's inputs (alternatives per slot) and outputs.
package com.minecolonies.api.crafting;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public interface IGenericRecipe {
    ResourceLocation getRecipeId();

    ItemStack getPrimaryOutput();

    List<ItemStack> getAllMultiOutputs();

    List<ItemStack> getAdditionalOutputs();

    List<List<ItemStack>> getInputs();

    int getGridSize();

    Block getIntermediate();

    ResourceLocation getLootTable();

    IToolType getRequiredTool();
}
