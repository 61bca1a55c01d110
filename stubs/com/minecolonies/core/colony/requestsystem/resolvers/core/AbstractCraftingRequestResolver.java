// Stand-in for MineColonies' AbstractCraftingRequestResolver: takes a deliverable a hut's recipe makes and asks for it to be crafted (as a number of recipe executions).
package com.minecolonies.core.colony.requestsystem.resolvers.core;

import com.google.common.reflect.TypeToken;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.IDeliverable;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.util.ItemStackUtils;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractCraftingRequestResolver extends AbstractBuildingDependentRequestResolver<IDeliverable> {
    private final JobEntry jobEntry;

    /**
     * isPublicCrafting is dropped here, while MineColonies keeps it to decide which requests the
     * resolver takes.
     */
    protected AbstractCraftingRequestResolver(ILocation location, IToken<?> token, JobEntry jobEntry, boolean isPublicCrafting) {
        super(location, token);
        this.jobEntry = jobEntry;
    }

    public JobEntry getJobEntry() { return jobEntry; }

    @Override public TypeToken<? extends IDeliverable> getRequestType() { return TypeToken.of(IDeliverable.class); }

    private IRecipeStorage recipeFor(AbstractBuilding building, ItemStack stack) {
        for (ICraftingBuildingModule module : building.getModulesByType(ICraftingBuildingModule.class)) {
            IRecipeStorage storage = module.getFirstRecipe(output -> ItemStackUtils.compareItemStacksIgnoreStackSize(output, stack));
            if (storage != null && canBuildingCraftRecipe(building, storage)) {
                return storage;
            }
        }
        return null;
    }

    @Override public boolean canResolveForBuilding(IRequestManager manager, IRequest<? extends IDeliverable> request, AbstractBuilding building) {
        return recipeFor(building, request.getRequest().getResult()) != null;
    }

    @Override public List<IToken<?>> attemptResolveForBuilding(IRequestManager manager, IRequest<? extends IDeliverable> request, AbstractBuilding building) {
        IRecipeStorage storage = recipeFor(building, request.getRequest().getResult());
        if (storage == null) {
            return null;
        }
        int made = Math.max(1, storage.getPrimaryOutput().m_41613_());
        IRequestable crafting = createNewRequestableForStack(request.getRequest().getResult().m_41777_(),
            (request.getRequest().getCount() + made - 1) / made, (request.getRequest().getMinimumCount() + made - 1) / made, storage.getToken());
        return List.of(manager.createRequest(this, crafting));
    }

    /** Runs once the crafting child is done and its results were handed on. */
    @Override public void resolveForBuilding(IRequestManager manager, IRequest<? extends IDeliverable> request, AbstractBuilding building) {
        manager.updateRequestState(request.getId(), RequestState.RESOLVED);
    }

    public boolean canBuildingCraftRecipe(AbstractBuilding building, IRecipeStorage recipeStorage) { return true; }

    protected abstract IRequestable createNewRequestableForStack(ItemStack stack, int maxCount, int minCount, IToken<?> recipeID);
}
