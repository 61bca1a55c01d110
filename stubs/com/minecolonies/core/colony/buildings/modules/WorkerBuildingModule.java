// Stand-in for MineColonies' WorkerBuildingModule: a job of the hut and the citizens assigned to it.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.api.colony.jobs.registry.JobEntry;

import java.util.ArrayList;
import java.util.List;

public class WorkerBuildingModule extends AbstractBuildingModule {
    private final JobEntry jobEntry;
    private final List<ICitizenData> citizens = new ArrayList<>();

    public WorkerBuildingModule(JobEntry jobEntry) {
        this.jobEntry = jobEntry;
    }

    public JobEntry getJobEntry() { return jobEntry; }

    /**
     * This stub checks for neither a duplicate nor a full hut, whereas MineColonies refuses both.
     */
    public void assignCitizen(ICitizenData citizen) { citizens.add(citizen); }

    public boolean hasAssignedCitizen() { return !citizens.isEmpty(); }

    public ICitizenData getFirstCitizen() { return citizens.isEmpty() ? null : citizens.get(0); }
}
