// Stand-in for MineColonies' ItemStackUtils: stack comparisons.
package com.minecolonies.api.util;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class ItemStackUtils {
    private ItemStackUtils() {
    }

    public static boolean isEmpty(ItemStack stack) { return stack == null || stack.m_41619_(); }

    /** Same item and the same tag, whatever the counts. */
    public static boolean compareItemStacksIgnoreStackSize(ItemStack a, ItemStack b) {
        return compareItemStacksIgnoreStackSize(a, b, true, true, false, false);
    }

    public static boolean compareItemStacksIgnoreStackSize(ItemStack a, ItemStack b, boolean matchDamage, boolean matchNBT,
            boolean min, boolean matchNBTExactly) {
        // This stub never reads min or matchNBTExactly, which MineColonies' version takes into its
        // comparison.
        if (isEmpty(a) || isEmpty(b) || a.m_41720_() != b.m_41720_()) {
            return false;
        }
        if (matchDamage && a.m_41773_() != b.m_41773_()) {
            return false;
        }
        return !matchNBT || Objects.equals(tag(a), tag(b));
    }

    private static CompoundTag tag(ItemStack stack) { return stack.m_41782_() ? stack.m_41783_() : null; }
}
