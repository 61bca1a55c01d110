// Stand-in for Minecraft 1.20.1's SimpleContainer: a fixed number of slots in a list.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_));
    }

    @Override public int m_6643_() { return items.size(); }

    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_; }

    /**
     * Unlike Minecraft's, this neither caps the stack count nor calls setChanged.
     */
    @Override public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); }

    @Override public boolean m_7983_() { return items.stream().allMatch(ItemStack::m_41619_); }
}
