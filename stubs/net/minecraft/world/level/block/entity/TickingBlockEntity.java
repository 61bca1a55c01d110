// Stand-in for Minecraft 1.20.1's TickingBlockEntity: a block entity its level ticks every game tick.
package net.minecraft.world.level.block.entity;

public interface TickingBlockEntity {
    void tick();
}
