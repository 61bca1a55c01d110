// Stand-in for MineColonies' AbstractCrafting: a request to craft a stack by a known recipe.
package com.minecolonies.api.colony.requestsystem.requestable.crafting;

import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.token.IToken;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractCrafting implements IRequestable {
    private final ItemStack stack;
    private final int count;
    private final int minCount;
    private final IToken<?> recipeID;

    protected AbstractCrafting(ItemStack stack, int count, int minCount, IToken<?> recipeID) {
        this.stack = stack;
        this.count = count;
        this.minCount = minCount;
        this.recipeID = recipeID;
    }

    public ItemStack getStack() { return stack; }

    public int getCount() { return count; }

    public int getMinCount() { return minCount; }

    public IToken<?> getRecipeID() { return recipeID; }
}
