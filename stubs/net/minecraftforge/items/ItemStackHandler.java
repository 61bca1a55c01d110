// Stand-in for Forge 1.20.1's ItemStackHandler: an item handler over a list of slots, stacking up to 64.
package net.minecraftforge.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.minecolonies.api.util.ItemStackUtils;

import net.minecraft.world.item.ItemStack;

public class ItemStackHandler implements IItemHandler {
    private final List<ItemStack> stacks;

    public ItemStackHandler(int size) {
        this.stacks = new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_));
    }

    @Override public int getSlots() { return stacks.size(); }

    @Override public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStack existing = stacks.get(slot);
        if (stack.m_41619_() || !existing.m_41619_() && !ItemStackUtils.compareItemStacksIgnoreStackSize(existing, stack)) {
            return stack;
        }
        // Every slot holds at most 64 here, whatever the item, where Forge's ItemStackHandler caps
        // a slot at the item's own max stack size when that is below 64.
        int moved = Math.min(stack.m_41613_(), 64 - existing.m_41613_());
        if (moved <= 0) {
            return stack;
        }
        if (!simulate) {
            ItemStack merged = stack.m_41777_();
            merged.m_41764_(existing.m_41613_() + moved);
            stacks.set(slot, merged);
        }
        ItemStack rest = stack.m_41777_();
        rest.m_41764_(stack.m_41613_() - moved);
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = stacks.get(slot);
        int moved = Math.min(amount, existing.m_41613_());
        if (moved <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = existing.m_41777_();
        taken.m_41764_(moved);
        if (!simulate) {
            ItemStack left = existing.m_41777_();
            left.m_41764_(existing.m_41613_() - moved);
            stacks.set(slot, left.m_41619_() ? ItemStack.f_41583_ : left);
        }
        return taken;
    }
}
