// Stand-in for Minecraft 1.20.1's Block: a block type with its item form and default state.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private static final Map<Item, Block> BY_ITEM = new HashMap<>();
    private final Item item = new Item();
    private final BlockState defaultState = new BlockState(this);

    public Block() {
        BY_ITEM.put(item, this);
    }

    @Override public Item m_5456_() { return item; }

    /** byItem: the block an item places, air for other items. */
    public static Block m_49814_(Item item) { return BY_ITEM.getOrDefault(item, Blocks.f_50016_); }

    public BlockState m_49966_() { return defaultState; }
}
