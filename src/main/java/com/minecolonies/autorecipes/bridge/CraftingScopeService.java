/*
 * Sorts a building's crafting module into public, bridged-public or private scope. Only
 * SimpleCraftingModule instances can be bridged, and they count as operational only in a building
 * above level zero with a citizen assigned to the module's job. The usability and teaching checks
 * all build on scopeOf and isBridgeOperational, and the module's job entry is read through a mixin
 * accessor.
 */
package com.minecolonies.autorecipes.bridge;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.autorecipes.mixin.AbstractCraftingBuildingModuleAccessor;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import com.minecolonies.core.colony.buildings.modules.SimpleCraftingModule;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;

public final class CraftingScopeService
{
    private CraftingScopeService()
    {
    }

    /**
     * Example: a SimpleCraftingModule in a level-0 building gives PRIVATE_SELF, while any other
     * module type is always PUBLIC.
     */
    public static RecipeScope scopeOf(final IBuilding building, final ICraftingBuildingModule craftingModule)
    {
        if (!(craftingModule instanceof SimpleCraftingModule))
        {
            return RecipeScope.PUBLIC;
        }

        return isBridgeOperational(building, craftingModule) ? RecipeScope.BRIDGED_PUBLIC : RecipeScope.PRIVATE_SELF;
    }

    public static boolean isColonyWideUsable(final IBuilding building, final ICraftingBuildingModule craftingModule)
    {
        return scopeOf(building, craftingModule) != RecipeScope.PRIVATE_SELF;
    }

    /**
     * A private recipe is allowed only when the requester location equals the owning building's
     * own requester location.
     */
    public static boolean isUsableForRequester(final IBuilding building, final ICraftingBuildingModule craftingModule, final ILocation requesterLocation)
    {
        if (isColonyWideUsable(building, craftingModule))
        {
            return true;
        }

        // Private recipes are only usable by the owning building itself.
        return building != null
            && requesterLocation != null
            && building.getRequester() != null
            && requesterLocation.equals(building.getRequester().getLocation());
    }

    public static boolean isBridgeOperational(final IBuilding building, final ICraftingBuildingModule craftingModule)
    {
        // The module must also implement the mixin accessor to expose its job entry; without it
        // the bridge is treated as not operational.
        if (!(building instanceof AbstractBuilding abstractBuilding)
            || !(craftingModule instanceof SimpleCraftingModule)
            || !(craftingModule instanceof AbstractCraftingBuildingModuleAccessor accessor)
            || abstractBuilding.getBuildingLevel() <= 0)
        {
            return false;
        }

        return isBridgeOperationalForJob(abstractBuilding, accessor.autoRecipes$getJobEntry());
    }

    public static boolean isBridgeOperationalForJob(final AbstractBuilding building, final JobEntry jobEntry)
    {
        if (building == null || jobEntry == null || building.getBuildingLevel() <= 0)
        {
            return false;
        }

        // Any worker module whose job entry is the same object and that has an assigned citizen is
        // enough.
        for (final WorkerBuildingModule workerModule : building.getModulesByType(WorkerBuildingModule.class))
        {
            if (workerModule.getJobEntry() == jobEntry && workerModule.hasAssignedCitizen())
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isBridgeModule(final ICraftingBuildingModule craftingModule)
    {
        return craftingModule instanceof SimpleCraftingModule;
    }

    /**
     * Modules that are not bridge modules always qualify; bridge modules only while operational.
     */
    public static boolean isTeachingTargetOperational(final IBuilding building, final ICraftingBuildingModule craftingModule)
    {
        return !isBridgeModule(craftingModule) || isBridgeOperational(building, craftingModule);
    }

    /**
     * Null for modules that do not implement the accessor.
     */
    public static JobEntry jobEntryOf(final AbstractCraftingBuildingModule module)
    {
        return module instanceof AbstractCraftingBuildingModuleAccessor accessor ? accessor.autoRecipes$getJobEntry() : null;
    }
}
