/*
 * Takes crafting requests for a job's small-grid recipes and turns them into PublicCrafting child
 * requests, which BridgedCraftingProductionResolver then performs. A request is accepted only if
 * the building has a citizen assigned to the job, its production resolver has a free slot, and the
 * base class agrees, checked in that order. The display name shown for its requests comes from the
 * building found at this resolver's location.
 */
package com.minecolonies.autorecipes.bridge;

import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.IDeliverable;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.requestable.crafting.PublicCrafting;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.requestsystem.resolvers.core.AbstractCraftingRequestResolver;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BridgedCraftingRequestResolver extends AbstractCraftingRequestResolver
{
    /**
     * The same fixed priority is reported by every instance.
     */
    public static final int PRIORITY = 124;

    public BridgedCraftingRequestResolver(@NotNull final ILocation location, @NotNull final IToken<?> token, @NotNull final JobEntry jobEntry)
    {
        super(location, token, jobEntry, true);
    }

    @Override
    public int getPriority()
    {
        return PRIORITY;
    }

    @Override
    public boolean canResolveForBuilding(@NotNull final IRequestManager manager,
        @NotNull final IRequest<? extends IDeliverable> request,
        @NotNull final AbstractBuilding building)
    {
        // The short-circuit order runs the base-class check only once a worker is assigned and
        // capacity is free.
        return CraftingScopeService.isBridgeOperationalForJob(building, getJobEntry())
            && BridgedCraftingProductionResolver.hasFreeSlot(manager, building, getJobEntry())
            && super.canResolveForBuilding(manager, request, building);
    }

    /**
     * A null storage is rejected; the intermediate must be absent or equal to that one block
     * constant.
     */
    @Override
    public boolean canBuildingCraftRecipe(@NotNull final AbstractBuilding building, final IRecipeStorage recipeStorage)
    {
        // Only small-grid recipes without an intermediate block are bridged.
        return recipeStorage != null
            && recipeStorage.getGridSize() <= 4
            && (recipeStorage.getIntermediate() == null || recipeStorage.getIntermediate() == Blocks.f_50016_);
    }

    @Override
    protected IRequestable createNewRequestableForStack(final ItemStack stack,
        final int maxCount,
        final int minCount,
        final IToken<?> recipeID)
    {
        // The recipe token stored here is what the production resolver later reads with
        // getRecipeID to find the recipe.
        return new PublicCrafting(stack, maxCount, minCount, recipeID);
    }

    @Nullable
    @Override
    public List<IRequest<?>> getFollowupRequestForCompletion(@NotNull final IRequestManager manager,
        @NotNull final IRequest<? extends IDeliverable> completedRequest)
    {
        // Returns no follow-ups: the production resolver handles passing items on to the parent
        // request.
        return null;
    }

    @Override
    public void onAssignedRequestBeingCancelled(@NotNull final IRequestManager manager,
        @NotNull final IRequest<? extends IDeliverable> request)
    {
    }

    @Override
    public void onAssignedRequestCancelled(@NotNull final IRequestManager manager,
        @NotNull final IRequest<? extends IDeliverable> request)
    {
    }

    @Override
    public void onRequestedRequestCancelled(@NotNull final IRequestManager manager, @NotNull final IRequest<?> request)
    {
    }

    @NotNull
    @Override
    public MutableComponent getRequesterDisplayName(@NotNull final IRequestManager manager, @NotNull final IRequest<?> request)
    {
        // Looks up the building at this resolver's location; a building gets its display name plus
        // a fixed suffix, and anything else gets one fixed fallback text.
        final IRequester requester = manager.getColony().getRequesterBuildingForPosition(getLocation().getInDimensionLocation());
        if (requester instanceof AbstractBuilding building)
        {
            return Component.m_237115_(building.getBuildingDisplayName()).m_7220_(Component.m_237113_(" (桥接)"));
        }

        return Component.m_237113_("桥接工坊");
    }
}
