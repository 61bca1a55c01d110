// Stand-in for MineColonies' LivingBuildingModule: a residence's citizens, one place a hut level.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;

public class LivingBuildingModule extends AbstractBuildingModule {
    public int getModuleMax() { return getBuilding().getBuildingLevel(); }

    public void onColonyTick(IColony colony) {
    }
}
