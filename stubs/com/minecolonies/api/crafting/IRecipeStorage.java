// Stand-in for MineColonies' IRecipeStorage: a learned recipe's inputs, outputs and crafting from item handlers.
package com.minecolonies.api.crafting;

import com.minecolonies.api.colony.requestsystem.token.IToken;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraftforge.items.IItemHandler;

public interface IRecipeStorage {
    IToken<?> getToken();

    List<ItemStorage> getInput();

    List<ItemStorage> getCleanedInput();

    ItemStack getPrimaryOutput();

    List<ItemStack> getAlternateOutputs();

    List<ItemStack> getSecondaryOutputs();

    int getGridSize();

    Block getIntermediate();

    ResourceLocation getRecipeSource();

    AbstractRecipeType<IRecipeStorage> getRecipeType();

    ResourceLocation getLootTable();

    IToolType getRequiredTool();

    RecipeStorage getClassicForMultiOutput(Predicate<ItemStack> predicate);

    /** Whether the handlers hold every input this many times. */
    boolean canFullFillRecipe(int qty, List<IItemHandler> handlers);

    List<ItemStack> fullfillRecipeAndCopy(LootParams context, List<IItemHandler> handlers, boolean doFulfill);

    List<ItemStack> fullfillRecipeAndCopy(Level level, List<IItemHandler> handlers, boolean doFulfill);
}
