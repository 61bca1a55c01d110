/*
 * Performs PublicCrafting requests by crafting straight from a building's item handlers, with at
 * most MAX_ACTIVE_ORDERS requests assigned to one resolver at a time.
 * BridgedCraftingRequestResolver asks hasFreeSlot before taking a request, and
 * canBuildingCraftStack repeats the same capacity check. resolveForBuilding looks up the recipe by
 * the request's token, runs it count times and keeps only primary-output stacks as deliveries. On
 * completion, getFollowupRequestForCompletion hands those deliveries to the parent request and,
 * when the parent's requester sits elsewhere, creates one Delivery request per stack. The count of
 * assigned requests is always read from the colony's root request manager.
 */
package com.minecolonies.autorecipes.bridge;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.crafting.PublicCrafting;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.AbstractDeliverymanRequestable;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Delivery;
import com.minecolonies.api.colony.requestsystem.resolver.IRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.util.ItemStackUtils;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.SimpleCraftingModule;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;
import com.minecolonies.core.colony.requestsystem.management.IStandardRequestManager;
import com.minecolonies.core.colony.requestsystem.resolvers.core.AbstractCraftingProductionResolver;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BridgedCraftingProductionResolver extends AbstractCraftingProductionResolver<PublicCrafting>
{
    /**
     * Both capacity checks compare with strict less-than, so while five requests are assigned a
     * sixth is refused.
     */
    public static final int MAX_ACTIVE_ORDERS = 5;

    public BridgedCraftingProductionResolver(@NotNull final ILocation location, @NotNull final IToken<?> token, @NotNull final JobEntry jobEntry)
    {
        super(location, token, jobEntry, PublicCrafting.class);
    }

    /**
     * Checks only the first resolver on the building that is of this class and whose job entry is
     * the same object. Returns false for any null argument or when no such resolver exists, so a
     * building without a matching production resolver never reports a free slot.
     */
    public static boolean hasFreeSlot(final IRequestManager manager, final AbstractBuilding building, final JobEntry jobEntry)
    {
        if (manager == null || building == null || jobEntry == null)
        {
            return false;
        }

        for (final IRequestResolver<?> resolver : building.getResolvers())
        {
            if (resolver instanceof BridgedCraftingProductionResolver bridgedResolver && bridgedResolver.getJobEntry() == jobEntry)
            {
                return activeOrderCount(manager, bridgedResolver) < MAX_ACTIVE_ORDERS;
            }
        }
        return false;
    }

    @Override
    protected boolean canBuildingCraftStack(@NotNull final IRequestManager manager, @NotNull final AbstractBuilding building, @NotNull final ItemStack stack)
    {
        // The stack itself is not inspected; the answer depends only on an assigned worker for
        // this job and free capacity.
        return CraftingScopeService.isBridgeOperationalForJob(building, getJobEntry()) && activeOrderCount(manager, this) < MAX_ACTIVE_ORDERS;
    }

    /**
     * Counts requests assigned to the given resolver in the colony's root manager, not in the
     * manager passed in. Example: five assigned requests give 5, which equals MAX_ACTIVE_ORDERS,
     * so the resolver counts as full.
     */
    private static int activeOrderCount(final IRequestManager manager, final BridgedCraftingProductionResolver resolver)
    {
        final IRequestManager rootManager = manager.getColony().getRequestManager();
        if (rootManager instanceof IStandardRequestManager standardRequestManager)
        {
            return standardRequestManager.getResolverHandler().getRequestsAssignedToResolver(resolver).size();
        }

        // Unknown manager type: report the resolver as full so no new orders are accepted.
        return MAX_ACTIVE_ORDERS;
    }

    @Override
    public void resolveForBuilding(@NotNull final IRequestManager manager,
        @NotNull final IRequest<? extends PublicCrafting> request,
        @NotNull final AbstractBuilding building)
    {
        // The request is marked finalizing before any crafting; every exit below then moves it to
        // FAILED or RESOLVED.
        manager.updateRequestState(request.getId(), RequestState.FINALIZING);

        final IRecipeStorage recipeStorage = IColonyManager.getInstance()
            .getRecipeManager()
            .getRecipes()
            .get(request.getRequest().getRecipeID());
        final ICraftingBuildingModule module =
            building.getCraftingModuleForRecipe(request.getRequest().getRecipeID());
        // Fails when the token has no recipe, when the building's module for it is not a
        // SimpleCraftingModule, or when no citizen is assigned to this job any more.
        if (recipeStorage == null
            || !(module instanceof SimpleCraftingModule)
            || !CraftingScopeService.isBridgeOperationalForJob(building, getJobEntry()))
        {
            manager.updateRequestState(request.getId(), RequestState.FAILED);
            return;
        }

        // A count of 3 runs the recipe three times; a count of 0 or below still runs it once.
        final int executions = Math.max(1, request.getRequest().getCount());
        for (int i = 0; i < executions; i++)
        {
            final List<ItemStack> newItems = executeAndCapture(building, module, recipeStorage);
            // A null result fails the whole request at once; deliveries added in earlier rounds
            // stay on it.
            if (newItems == null)
            {
                manager.updateRequestState(request.getId(), RequestState.FAILED);
                return;
            }

            for (final ItemStack newItem : newItems)
            {
                // Stacks are matched to the primary output ignoring size; any other returned stack
                // is not added as a delivery.
                if (ItemStackUtils.compareItemStacksIgnoreStackSize(recipeStorage.getPrimaryOutput(), newItem))
                {
                    request.addDelivery(newItem.m_41777_());
                }
            }
        }

        // A recipe that ran but produced nothing matching the primary output still ends as a
        // failure.
        if (request.getDeliveries().isEmpty())
        {
            manager.updateRequestState(request.getId(), RequestState.FAILED);
            return;
        }

        manager.updateRequestState(request.getId(), RequestState.RESOLVED);
    }

    /**
     * Runs the recipe once against the building's handlers and returns the produced stacks, or
     * null. When the first citizen of this job's worker module has a live entity, the loot
     * parameters carry that worker, its position, its crafting tool and its crafting luck;
     * otherwise the plain world overload is used.
     */
    @Nullable
    private List<ItemStack> executeAndCapture(
        final AbstractBuilding building,
        final ICraftingBuildingModule module,
        final IRecipeStorage recipeStorage)
    {
        final List<IItemHandler> handlers = building.getHandlers();
        final WorkerBuildingModule workerModule =
            building.getModuleMatching(WorkerBuildingModule.class, m -> m.getJobEntry() == getJobEntry());
        final ICitizenData citizen = workerModule == null ? null : workerModule.getFirstCitizen();
        // A citizen can be assigned while its entity is absent, so both cases take the fallback.
        if (citizen == null || citizen.getEntity().isEmpty())
        {
            // No worker entity present: craft without worker-specific loot parameters.
            return recipeStorage.fullfillRecipeAndCopy(
                building.getColony().getWorld(),
                handlers,
                true);
        }

        final AbstractEntityCitizen worker = citizen.getEntity().get();
        final LootParams context = new LootParams.Builder((ServerLevel) building.getColony().getWorld())
            .m_287286_(LootContextParams.f_81460_, worker.m_20182_())
            .m_287286_(LootContextParams.f_81455_, worker)
            .m_287286_(LootContextParams.f_81463_, module.getCraftingTool(worker))
            .m_287239_(module.getCraftingLuck(worker))
            .m_287235_(RecipeStorage.recipeLootParameters);
        return recipeStorage.fullfillRecipeAndCopy(context, handlers, true);
    }

    @Nullable
    @Override
    public List<IRequest<?>> getFollowupRequestForCompletion(@NotNull final IRequestManager manager,
        @NotNull final IRequest<? extends PublicCrafting> completedRequest)
    {
        // A request without a parent, or whose parent token no longer resolves, gets no
        // follow-ups; null stands for none.
        if (!completedRequest.hasParent())
        {
            return null;
        }

        final IRequest<?> parentRequest = manager.getRequestForToken(completedRequest.getParent());
        if (parentRequest == null)
        {
            return null;
        }

        // The parent always receives the deliveries; when its requester is at this resolver's own
        // location, the items are already there and no transport is created.
        parentRequest.addDelivery(completedRequest.getDeliveries());
        if (parentRequest.getRequester().getLocation().equals(getLocation()))
        {
            return null;
        }

        // One Delivery per delivered stack, from this location to the parent's requester, each
        // created with this resolver as requester and returned to the caller.
        final List<IRequest<?>> deliveries = new ArrayList<>();
        for (final ItemStack stack : completedRequest.getDeliveries())
        {
            final Delivery delivery = new Delivery(
                getLocation(),
                parentRequest.getRequester().getLocation(),
                stack.m_41777_(),
                AbstractDeliverymanRequestable.getDefaultDeliveryPriority(true));
            final IToken<?> token = manager.createRequest(this, delivery);
            deliveries.add(manager.getRequestForToken(token));
        }

        return deliveries;
    }

    /**
     * The four cancellation and completion hooks are empty, so cancelling or finishing a request
     * changes nothing here.
     */
    @Override
    public void onAssignedRequestBeingCancelled(@NotNull final IRequestManager manager,
        @NotNull final IRequest<? extends PublicCrafting> request)
    {
    }

    @Override
    public void onAssignedRequestCancelled(@NotNull final IRequestManager manager,
        @NotNull final IRequest<? extends PublicCrafting> request)
    {
    }

    @Override
    public void onRequestedRequestComplete(@NotNull final IRequestManager manager, @NotNull final IRequest<?> request)
    {
    }

    @Override
    public void onRequestedRequestCancelled(@NotNull final IRequestManager manager, @NotNull final IRequest<?> request)
    {
    }
}
