// Stand-in for MineColonies' IBuildingModuleView: the client's view of a module.
package com.minecolonies.api.colony.buildings.modules;

public interface IBuildingModuleView {
    int getProducerRuntimeId();
}
