// Stand-in for MineColonies' HomeBuildingModule: a home's inhabitant limit, one a hut level.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.api.colony.buildings.modules.stat.IStat;

public class HomeBuildingModule extends AbstractBuildingModule {
    public IStat<Integer> getMaxInhabitants() {
        return previous -> getBuilding().getBuildingLevel();
    }
}
