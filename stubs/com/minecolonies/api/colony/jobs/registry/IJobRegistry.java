// Stand-in for MineColonies' IJobRegistry: the job registry.
package com.minecolonies.api.colony.jobs.registry;

import com.minecolonies.api.IMinecoloniesAPI;

import net.minecraftforge.registries.IForgeRegistry;

public interface IJobRegistry extends IForgeRegistry<JobEntry> {
    static IJobRegistry getInstance() { return IMinecoloniesAPI.getInstance().getJobRegistry(); }
}
