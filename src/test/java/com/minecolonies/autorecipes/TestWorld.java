package com.minecolonies.autorecipes;

import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInHost;
import net.minecraftforge.registries.ForgeRegistries;

/** A fresh world in the stand-in host with one colony owned by the connected player. */
public final class TestWorld {
    private static final Map<String, Item> ITEMS = new HashMap<>();
    public final StandInHost host = StandInHost.start(AutoRecipesMod.class);
    public final Colony colony = new Colony(1, "Testville", host.overworld(), new BlockPos(0, 64, 0));

    public TestWorld() {
        colony.setOwner(host.player());
        ColonyManager.INSTANCE.addColony(colony);
    }

    public AbstractBuilding hut(String type, int x, int level) {
        AbstractBuilding hut = new AbstractBuilding(colony, new BlockPos(x, 64, 0), new BuildingEntry("com.minecolonies.building." + type), level);
        return colony.addBuilding(hut);
    }

    /** An item registered under that id once for the whole JVM. */
    public static synchronized <T extends Item> T item(String id, T item) {
        ITEMS.computeIfAbsent(id, key -> {
            ForgeRegistries.ITEMS.register(new ResourceLocation(key), item);
            return item;
        });
        @SuppressWarnings("unchecked") T registered = (T) ITEMS.get(id);
        return registered;
    }

    public static ItemStack stack(String id, int count) {
        return new ItemStack(item(id, new Item()), count);
    }
}
