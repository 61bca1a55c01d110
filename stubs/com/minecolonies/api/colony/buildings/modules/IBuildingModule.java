// Stand-in for MineColonies' IBuildingModule: a part of a hut.
package com.minecolonies.api.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;

public interface IBuildingModule {
    IBuilding getBuilding();

    void setBuilding(IBuilding building);

    BuildingEntry.ModuleProducer getProducer();
}
