// Stand-in for MineColonies' AbstractRecipeType: how a storage shows its outputs.
package com.minecolonies.api.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractRecipeType<R extends IRecipeStorage> {
    protected final R recipe;

    protected AbstractRecipeType(R recipe) {
        this.recipe = recipe;
    }

    public abstract List<ItemStack> getOutputDisplayStacks();
}
