// Stand-in for Minecraft 1.20.1's ItemStack: an item, a count and an optional tag.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** getItem: the air item for an empty stack. */
    public Item m_41720_() { return m_41619_() ? Blocks.f_50016_.m_5456_() : item; }

    /** isEmpty */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Blocks.f_50016_.m_5456_() || count <= 0;
    }

    public int m_41613_() { return m_41619_() ? 0 : count; }

    public void m_41764_(int count) { this.count = count; }

    /** getDamageValue: the tag's Damage, 0 without one. */
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }

    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    /**
     * An empty stack that holds a non-empty tag gives true here, while Minecraft's hasTag gives
     * false for every empty stack.
     */
    public boolean m_41782_() { return tag != null && !tag.m_128456_(); }

    public CompoundTag m_41783_() { return tag; }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public void m_41751_(CompoundTag tag) { this.tag = tag; }

    /** removeTagKey: drops the key and an emptied tag. */
    public void m_41749_(String key) {
        if (tag != null) {
            tag.m_128473_(key);
            if (tag.m_128456_()) {
                tag = null;
            }
        }
    }

    /** getHoverName */
    public Component m_41786_() { return m_41720_().m_7626_(this); }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
