// Stand-in for Forge 1.20.1's ForgeRegistries: the item registry.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = RegistryManager.create(new ResourceLocation("minecraft", "item"));

    static {
        // Only air goes in up front, unlike Forge's item registry, which holds every game item.
        ITEMS.register(new ResourceLocation("minecraft", "air"), Blocks.f_50016_.m_5456_());
    }

    private ForgeRegistries() {
    }
}
