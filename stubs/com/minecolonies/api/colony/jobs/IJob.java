// Stand-in for MineColonies' IJob: a citizen's job and its registry entry.
package com.minecolonies.api.colony.jobs;

import com.minecolonies.api.colony.jobs.registry.JobEntry;

public interface IJob<AI> {
    JobEntry getJobRegistryEntry();
}
