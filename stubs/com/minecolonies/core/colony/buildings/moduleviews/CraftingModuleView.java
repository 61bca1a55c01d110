// Stand-in for MineColonies' view of a normal crafting module on the client.
package com.minecolonies.core.colony.buildings.moduleviews;

import com.minecolonies.api.colony.buildings.modules.IBuildingModuleView;

public record CraftingModuleView(int getProducerRuntimeId) implements IBuildingModuleView {
}
