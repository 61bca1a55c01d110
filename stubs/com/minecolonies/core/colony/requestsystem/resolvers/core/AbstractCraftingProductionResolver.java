// Stand-in for MineColonies' AbstractCraftingProductionResolver: takes a crafting request its hut's job knows, first asking for missing inputs.
package com.minecolonies.core.colony.requestsystem.resolvers.core;

import com.google.common.reflect.TypeToken;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.colony.requestsystem.requestable.crafting.AbstractCrafting;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.util.ItemStackUtils;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractCraftingProductionResolver<C extends AbstractCrafting> extends AbstractBuildingDependentRequestResolver<C> {
    private final JobEntry jobEntry;
    private final Class<C> craftingType;

    protected AbstractCraftingProductionResolver(ILocation location, IToken<?> token, JobEntry jobEntry, Class<C> craftingType) {
        super(location, token);
        this.jobEntry = jobEntry;
        this.craftingType = craftingType;
    }

    public JobEntry getJobEntry() { return jobEntry; }

    @Override public TypeToken<? extends C> getRequestType() { return TypeToken.of(craftingType); }

    /** The hut's crafting modules of this resolver's job. */
    protected List<ICraftingBuildingModule> jobModules(AbstractBuilding building) {
        return building.getModulesByType(ICraftingBuildingModule.class).stream()
            .filter(m -> m instanceof AbstractCraftingBuildingModule c && c.getCraftingJob() != null
                && c.getCraftingJob().getJobRegistryEntry() == jobEntry)
            .toList();
    }

    /**
     * This hook always answers true here, unlike MineColonies, where the hut must have a crafting
     * module of this job that holds a recipe for the stack.
     */
    protected boolean canBuildingCraftStack(IRequestManager manager, AbstractBuilding building, ItemStack stack) { return true; }

    @Override public boolean canResolveForBuilding(IRequestManager manager, IRequest<? extends C> request, AbstractBuilding building) {
        return canBuildingCraftStack(manager, building, request.getRequest().getStack());
    }

    @Override public List<IToken<?>> attemptResolveForBuilding(IRequestManager manager, IRequest<? extends C> request, AbstractBuilding building) {
        return attemptResolveForBuildingAndStack(manager, building, request.getRequest().getStack(), request.getRequest().getCount(),
            request.getRequest().getMinCount(), request.getId());
    }

    /** No children when the hut can craft it now; requests for the inputs when it only knows the recipe; null when it cannot make it. */
    protected List<IToken<?>> attemptResolveForBuildingAndStack(IRequestManager requestManager, AbstractBuilding building,
            ItemStack requestedStack, int requestedCount, int minimumDiff, IToken<?> token) {
        for (ICraftingBuildingModule module : jobModules(building)) {
            IRecipeStorage fulfillable = module.getFirstFulfillableRecipe(
                stack -> ItemStackUtils.compareItemStacksIgnoreStackSize(stack, requestedStack), requestedCount, false);
            if (fulfillable != null) {
                return List.of();
            }
            IRecipeStorage storage = module.getFirstRecipe(requestedStack);
            if (storage != null) {
                List<IToken<?>> children = new ArrayList<>();
                for (ItemStorage input : storage.getCleanedInput()) {
                    children.add(requestManager.createRequest(this,
                        new Stack(input.getItemStack(), input.getAmount() * Math.max(1, requestedCount), input.getAmount())));
                }
                return children;
            }
        }
        return null;
    }

    /** Fails the request when no module of the job can craft it now; the crafting itself is the subclass's. */
    @Override public void resolveForBuilding(IRequestManager manager, IRequest<? extends C> request, AbstractBuilding building) {
        for (ICraftingBuildingModule module : jobModules(building)) {
            if (module.getFirstFulfillableRecipe(stack -> ItemStackUtils.compareItemStacksIgnoreStackSize(stack, request.getRequest().getStack()),
                    request.getRequest().getCount(), false) != null) {
                return;
            }
        }
        manager.updateRequestState(request.getId(), RequestState.FAILED);
    }

    @Override public List<com.minecolonies.api.colony.requestsystem.request.IRequest<?>> getFollowupRequestForCompletion(IRequestManager manager,
            IRequest<? extends C> completedRequest) {
        return null;
    }
}
