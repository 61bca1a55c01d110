// Stand-in for MineColonies' ModJobs: the builder and miner jobs, registered in the job registry.
package com.minecolonies.api.colony.jobs;

import com.minecolonies.api.colony.jobs.registry.IJobRegistry;
import com.minecolonies.api.colony.jobs.registry.JobEntry;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegistryObject;

public final class ModJobs {
    public static final RegistryObject<JobEntry> builder = register("builder");
    public static final RegistryObject<JobEntry> miner = register("miner");

    private ModJobs() {
    }

    /**
     * Registers on class load, while MineColonies fills these fields through deferred Forge
     * registration.
     */
    public static RegistryObject<JobEntry> register(String name) {
        JobEntry entry = new JobEntry("com.minecolonies.job." + name);
        IJobRegistry.getInstance().register(new ResourceLocation("minecolonies", name), entry);
        return new RegistryObject<>(entry);
    }
}
