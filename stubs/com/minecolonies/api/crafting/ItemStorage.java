// Stand-in for MineColonies' ItemStorage: a stack and an amount.
package com.minecolonies.api.crafting;

import net.minecraft.world.item.ItemStack;

/**
 * No equals here; MineColonies' ItemStorage compares by stack.
 */
public class ItemStorage {
    private final ItemStack stack;
    private final int amount;

    public ItemStorage(ItemStack stack) {
        this(stack, stack.m_41613_());
    }

    public ItemStorage(ItemStack stack, int amount) {
        this.stack = stack;
        this.amount = amount;
    }

    public ItemStack getItemStack() { return stack; }

    public int getAmount() { return amount; }

    @Override public String toString() { return amount + "x" + stack.m_41720_(); }
}
