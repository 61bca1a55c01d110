// Stand-in for MineColonies' Stack requestable: a number of one item stack.
package com.minecolonies.api.colony.requestsystem.requestable;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Stack implements IConcreteDeliverable {
    private final ItemStack stack;
    private final int count;
    private final int minCount;

    public Stack(ItemStack stack, int count, int minCount) {
        this.stack = stack.m_41777_();
        this.count = count;
        this.minCount = minCount;
    }

    public ItemStack getStack() { return stack; }

    @Override public List<ItemStack> getRequestedItems() { return List.of(stack); }

    @Override public ItemStack getResult() { return stack; }

    @Override public int getCount() { return count; }

    @Override public int getMinimumCount() { return minCount; }
}
