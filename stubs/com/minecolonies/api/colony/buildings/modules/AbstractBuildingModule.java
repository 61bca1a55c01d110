// Stand-in for MineColonies' AbstractBuildingModule: a module attached to a building, with its producer.
package com.minecolonies.api.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;

public abstract class AbstractBuildingModule implements IBuildingModule {
    private IBuilding owner;
    /**
     * Built from the class name; MineColonies sets it per building entry.
     */
    private final BuildingEntry.ModuleProducer producer = new BuildingEntry.ModuleProducer(getClass().getSimpleName());

    @Override public IBuilding getBuilding() { return owner; }

    @Override public void setBuilding(IBuilding building) { this.owner = building; }

    @Override public BuildingEntry.ModuleProducer getProducer() { return producer; }
}
