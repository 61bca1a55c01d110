// Stand-in for MineColonies' IMinecoloniesAPI: the job and crafting type registries.
package com.minecolonies.api;

import com.minecolonies.api.colony.jobs.registry.IJobRegistry;
import com.minecolonies.api.crafting.registry.CraftingType;

import net.minecraftforge.registries.IForgeRegistry;

public interface IMinecoloniesAPI {
    static IMinecoloniesAPI getInstance() { return MinecoloniesAPIProxy.getInstance(); }

    IJobRegistry getJobRegistry();

    IForgeRegistry<CraftingType> getCraftingTypeRegistry();
}
