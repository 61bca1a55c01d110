// Stand-in for MineColonies' SimpleCraftingModule: a worker's own small-grid crafting.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.resolver.IRequestResolver;
import com.minecolonies.api.crafting.ModCraftingTypes;

import java.util.List;
import java.util.Set;

public class SimpleCraftingModule extends AbstractCraftingBuildingModule {
    public SimpleCraftingModule(JobEntry jobEntry) {
        super(jobEntry, Set.of(ModCraftingTypes.SMALL_CRAFTING.get()), acceptAll());
    }

    /** A simple crafter crafts for itself only, so it adds no public resolvers. */
    @Override public List<IRequestResolver<?>> createResolvers() { return super.createResolvers(); }
}
