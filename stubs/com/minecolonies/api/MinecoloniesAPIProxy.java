// Stand-in for MineColonies' MinecoloniesAPIProxy: holds the registries.
package com.minecolonies.api;

import com.minecolonies.api.colony.jobs.registry.IJobRegistry;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.crafting.registry.CraftingType;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

/**
 * Keeps its own registries, whereas MineColonies' proxy forwards every call to an API instance the
 * mod sets.
 */
public final class MinecoloniesAPIProxy implements IMinecoloniesAPI {
    private static final MinecoloniesAPIProxy INSTANCE = new MinecoloniesAPIProxy();
    private final IJobRegistry jobRegistry = new JobRegistry();
    private final IForgeRegistry<CraftingType> craftingTypes = RegistryManager.create(new ResourceLocation("minecolonies", "craftingtypes"));

    public static MinecoloniesAPIProxy getInstance() { return INSTANCE; }

    @Override public IJobRegistry getJobRegistry() { return jobRegistry; }

    @Override public IForgeRegistry<CraftingType> getCraftingTypeRegistry() { return craftingTypes; }

    private static final class JobRegistry extends RegistryManager.ForgeRegistry<JobEntry> implements IJobRegistry {
        private JobRegistry() {
            super(new ResourceLocation("minecolonies", "jobs"));
        }
    }
}
