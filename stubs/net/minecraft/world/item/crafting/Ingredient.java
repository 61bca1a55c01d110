// Stand-in for Minecraft 1.20.1's Ingredient: the stacks one recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    private final List<ItemStack> items;

    public Ingredient(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    public static Ingredient of(ItemStack... stacks) { return new Ingredient(List.of(stacks)); }

    /** getItems */
    public ItemStack[] m_43908_() { return items.toArray(new ItemStack[0]); }

    /**
     * With no items this never matches, while Minecraft's matches empty stacks.
     */
    public boolean test(ItemStack stack) {
        return items.stream().anyMatch(item -> item.m_41720_() == stack.m_41720_());
    }
}
