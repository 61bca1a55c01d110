// Stand-in for MineColonies' DOCraftingModuleView: the client's view of a Domum Ornamentum crafting module.
package com.minecolonies.core.colony.buildings.moduleviews;

import com.minecolonies.api.colony.buildings.modules.IBuildingModuleView;

public class DOCraftingModuleView implements IBuildingModuleView {
    private final int producerRuntimeId;

    public DOCraftingModuleView(int producerRuntimeId) {
        this.producerRuntimeId = producerRuntimeId;
    }

    @Override public int getProducerRuntimeId() { return producerRuntimeId; }
}
