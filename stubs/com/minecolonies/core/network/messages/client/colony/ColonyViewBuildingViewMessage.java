// Stand-in for MineColonies' ColonyViewBuildingViewMessage: gives the client a view of one hut and its modules.
package com.minecolonies.core.network.messages.client.colony;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.IBuildingModule;
import com.minecolonies.api.colony.buildings.modules.IBuildingModuleView;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.modules.AbstractDOCraftingBuildingModule;
import com.minecolonies.core.colony.buildings.moduleviews.CraftingModuleView;
import com.minecolonies.core.colony.buildings.moduleviews.DOCraftingModuleView;
import com.minecolonies.core.colony.buildings.views.BuildingView;

import java.util.ArrayList;
import java.util.List;

public class ColonyViewBuildingViewMessage {
    private final IBuilding building;
    private final boolean fullSync;

    public ColonyViewBuildingViewMessage(IBuilding building, boolean fullSync) {
        this.building = building;
        this.fullSync = fullSync;
    }

    /** On the client: the view of the hut becomes known. */
    public void onExecute() {
        List<IBuildingModuleView> views = new ArrayList<>();
        for (IBuildingModule module : building.getModulesByType(IBuildingModule.class)) {
            int id = module.getProducer().getRuntimeID();
            // Every module gets a crafting module view here, unlike MineColonies, where each
            // module's producer makes its own kind of view.
            views.add(module instanceof AbstractDOCraftingBuildingModule ? new DOCraftingModuleView(id) : new CraftingModuleView(id));
        }
        ColonyManager.INSTANCE.addBuildingView(building.getColony().getDimension(), new BuildingView(building.getID(), views));
    }
}
