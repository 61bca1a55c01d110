// Stand-in for Minecraft 1.20.1's LootContextParams: the origin, entity and tool parameters.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Only three of Minecraft's loot parameters are defined here.
 */
public final class LootContextParams {
    public static final LootContextParam<Entity> f_81455_ = new LootContextParam<>("this_entity");
    public static final LootContextParam<Vec3> f_81460_ = new LootContextParam<>("origin");
    public static final LootContextParam<ItemStack> f_81463_ = new LootContextParam<>("tool");

    private LootContextParams() {
    }
}
