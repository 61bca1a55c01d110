/*
 * Sets up a test world. Each instance starts a new host, creates colony 1 owned by the host's
 * player and registers it with the colony manager. Helpers then add huts, crafting workshops and
 * shapeless recipes. Items live in a static map shared by the whole JVM, so every world reuses the
 * same Item object for an id. scan ticks the host until the terminal scheduler's job map is empty.
 */
package com.minecolonies.autorecipes;

import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import com.minecolonies.api.colony.jobs.ModJobs;
import com.minecolonies.api.crafting.ModCraftingTypes;
import com.minecolonies.core.colony.buildings.modules.CraftingWorkerBuildingModule;

import com.minecolonies.autorecipes.network.TerminalOnDemandScheduler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.fml.loading.StandInHost;
import net.minecraftforge.registries.ForgeRegistries;

/** A fresh world in the stand-in host with one colony owned by the connected player. */
public final class TestWorld {
    /**
     * Static and filled only through the synchronized item method. This makes an id map to one
     * Item for the JVM, which matters where tests compare items by identity, as BridgeTest.count
     * does.
     */
    private static final Map<String, Item> ITEMS = new HashMap<>();
    public final StandInHost host = StandInHost.start(AutoRecipesMod.class);
    public final Colony colony = new Colony(1, "Testville", host.overworld(), new BlockPos(0, 64, 0));

    public TestWorld() {
        colony.setOwner(host.player());
        ColonyManager.INSTANCE.addColony(colony);
    }

    /** Ticks until the terminal's scans, whose work per tick is bounded by time, are done. */
    public void scan() {
        try {
            // JOBS is private to TerminalOnDemandScheduler, so it is read reflectively. An empty
            // map is taken to mean that no scan is pending.
            Field jobs = TerminalOnDemandScheduler.class.getDeclaredField("JOBS");
            jobs.setAccessible(true);
            host.tick();
            // Bounded at 10,000 ticks. If the map never empties, scan returns without failing and
            // leaves the test's own assertions to notice.
            for (int i = 0; i < 10_000 && !((Map<?, ?>) jobs.get(null)).isEmpty(); i++) {
                host.tick();
            }
            host.tick();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A shapeless crafting recipe in the server's recipe manager. */
    public void recipe(String result, int count, String... ingredients) {
        List<Ingredient> slots = new ArrayList<>();
        for (String ingredient : ingredients) {
            slots.add(Ingredient.of(stack(ingredient, 1)));
        }
        // The result id doubles as the recipe id, so two recipes for the same result share one id.
        host.server().m_129894_().add(new CraftingRecipe(new ResourceLocation(result), RecipeType.f_44107_, 0, slots, stack(result, count)));
    }

    /** A workshop hut whose crafting module learns small and large grid recipes. */
    public CraftingWorkerBuildingModule workshop(String type, int x) {
        return hut(type, x, 1).addModule(new CraftingWorkerBuildingModule(ModJobs.register(type).get(),
            Set.of(ModCraftingTypes.SMALL_CRAFTING.get(), ModCraftingTypes.LARGE_CRAFTING.get()), stack -> Optional.empty()));
    }

    public AbstractBuilding hut(String type, int x, int level) {
        // Every hut sits at y 64, z 0, so the x coordinate alone tells huts apart.
        // BridgeTest.requestPlanks relies on this by using 20 + count.
        AbstractBuilding hut = new AbstractBuilding(colony, new BlockPos(x, 64, 0), new BuildingEntry(type), level);
        return colony.addBuilding(hut);
    }

    /** An item registered under that id once for the whole JVM. */
    public static synchronized <T extends Item> T item(String id, T item) {
        // The registration runs only on the first call for an id. Later calls drop the Item they
        // pass and return the first one, which is why stack can safely create a new Item on each
        // call.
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
