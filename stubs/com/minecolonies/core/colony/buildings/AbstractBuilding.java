// Stand-in for MineColonies' AbstractBuilding: a hut with level, area, modules, an inventory, its resolvers and the requests it made.
package com.minecolonies.core.colony.buildings;

import com.google.common.reflect.TypeToken;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.IBuildingModule;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.requestsystem.StandardFactoryController;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.location.StaticLocation;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.resolver.IRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.util.constant.TypeConstants;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import com.minecolonies.core.colony.requestsystem.management.IStandardRequestManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Tuple;
import net.minecraftforge.items.IItemHandler;

public class AbstractBuilding implements IBuilding, IRequester {
    private final IColony colony;
    private final BlockPos position;
    private final BuildingEntry type;
    private final IToken<?> id = StandardFactoryController.getInstance().getNewInstance(TypeConstants.ITOKEN);
    private final List<IBuildingModule> modules = new ArrayList<>();
    private final List<IItemHandler> handlers = new ArrayList<>();
    private final Map<TypeToken<?>, Collection<IToken<?>>> openRequests = new LinkedHashMap<>();
    private Tuple<BlockPos, BlockPos> corners;
    private int level;
    /**
     * Always the empty string in this stub, because nothing here can change it, whereas
     * MineColonies keeps the custom name a player gives the hut.
     */
    private final String customName = "";
    private boolean dirty;

    public AbstractBuilding(IColony colony, BlockPos position, BuildingEntry type, int level) {
        this.colony = colony;
        this.position = position;
        this.type = type;
        this.level = level;
        this.corners = new Tuple<>(position, position);
    }

    public <M extends IBuildingModule> M addModule(M module) {
        modules.add(module);
        module.setBuilding(this);
        return module;
    }

    public void addHandler(IItemHandler handler) { handlers.add(handler); }

    public void setCorners(BlockPos first, BlockPos second) { corners = new Tuple<>(first, second); }

    public void setBuildingLevel(int level) { this.level = level; }

    public boolean isDirty() { return dirty; }

    @Override public BlockPos getID() { return position; }

    @Override public BlockPos getPosition() { return position; }

    @Override public IColony getColony() { return colony; }

    @Override public int getBuildingLevel() { return level; }

    @Override public int getBuildingLevelEquivalent() { return level; }

    @Override public BuildingEntry getBuildingType() { return type; }

    @Override public String getBuildingDisplayName() { return type.getTranslationKey(); }

    @Override public String getCustomName() { return customName; }

    @Override public Tuple<BlockPos, BlockPos> getCorners() { return corners; }

    @Override public boolean isInBuilding(BlockPos pos) {
        BlockPos a = corners.m_14418_();
        BlockPos b = corners.m_14419_();
        return pos.m_123341_() >= Math.min(a.m_123341_(), b.m_123341_()) && pos.m_123341_() <= Math.max(a.m_123341_(), b.m_123341_())
            && pos.m_123342_() >= Math.min(a.m_123342_(), b.m_123342_()) && pos.m_123342_() <= Math.max(a.m_123342_(), b.m_123342_())
            && pos.m_123343_() >= Math.min(a.m_123343_(), b.m_123343_()) && pos.m_123343_() <= Math.max(a.m_123343_(), b.m_123343_());
    }

    @Override public <T extends IBuildingModule> T getModule(Class<T> moduleType) {
        return getModulesByType(moduleType).stream().findFirst().orElse(null);
    }

    @Override public IBuildingModule getModule(int runtimeId) {
        return modules.stream().filter(m -> m.getProducer().getRuntimeID() == runtimeId).findFirst().orElse(null);
    }

    @Override public <T> List<T> getModulesByType(Class<T> moduleType) {
        return modules.stream().filter(moduleType::isInstance).map(moduleType::cast).toList();
    }

    public <T> T getModuleMatching(Class<T> moduleType, Predicate<? super T> predicate) {
        return getModulesByType(moduleType).stream().filter(predicate).findFirst().orElse(null);
    }

    @Override public boolean hasModule(Class<? extends IBuildingModule> moduleType) { return getModule(moduleType) != null; }

    public ICraftingBuildingModule getCraftingModuleForRecipe(IToken<?> token) {
        return getModuleMatching(ICraftingBuildingModule.class, m -> m.getRecipes().contains(token));
    }

    public List<IItemHandler> getHandlers() { return handlers; }

    /** The resolvers the colony's request manager holds for this hut. */
    public List<IRequestResolver<?>> getResolvers() {
        if (!(colony.getRequestManager() instanceof IStandardRequestManager manager)) {
            return List.of();
        }
        List<IRequestResolver<?>> resolvers = new ArrayList<>();
        for (IToken<?> token : manager.getProviderResolverAssignmentDataStore().getAssignments().getOrDefault(id, List.of())) {
            IRequestResolver<?> resolver = manager.getRequestResolverIdentitiesDataStore().getIdentities().get(token);
            if (resolver != null) {
                resolvers.add(resolver);
            }
        }
        return resolvers;
    }

    /** Registers the resolvers of every module that creates some, as a new hut does. */
    public void registerResolvers() {
        if (!(colony.getRequestManager() instanceof IStandardRequestManager manager)) {
            return;
        }
        Collection<IToken<?>> assignments = new LinkedHashSet<>();
        for (IBuildingModule module : modules) {
            if (module instanceof AbstractCraftingBuildingModule crafting) {
                for (IRequestResolver<?> resolver : crafting.createResolvers()) {
                    manager.getResolverHandler().registerResolver(resolver);
                    assignments.add(resolver.getId());
                }
            }
        }
        manager.getProviderResolverAssignmentDataStore().getAssignments().put(id, new ArrayList<>(assignments));
    }

    /** Asks the colony for something on this hut's behalf. */
    public IToken<?> createRequest(IRequestable requestable) {
        IToken<?> token = colony.getRequestManager().createRequest(this, requestable);
        IRequest<?> request = colony.getRequestManager().getRequestForToken(token);
        if (request != null && request.getState() != RequestState.COMPLETED) {
            openRequests.computeIfAbsent(TypeToken.of(requestable.getClass()), ignored -> new LinkedHashSet<>()).add(token);
        }
        return token;
    }

    @Override public Map<TypeToken<?>, Collection<IToken<?>>> getOpenRequestsByRequestableType() { return openRequests; }

    @Override public IRequester getRequester() { return this; }

    @Override public IToken<?> getId() { return id; }

    @Override public ILocation getLocation() { return new StaticLocation(position, colony.getDimension()); }

    @Override public void onRequestedRequestComplete(IRequestManager manager, IRequest<?> request) {
        openRequests.values().forEach(tokens -> tokens.remove(request.getId()));
    }

    @Override public void onRequestedRequestCancelled(IRequestManager manager, IRequest<?> request) {
        onRequestedRequestComplete(manager, request);
    }

    /**
     * This stub only raises its own flag, whereas MineColonies also marks the owning colony dirty.
     */
    @Override public void markDirty() { dirty = true; }
}
