// Stand-in for MineColonies' AbstractBuildingDependentRequestResolver: a resolver that works through the hut at its location.
package com.minecolonies.core.colony.requestsystem.resolvers.core;

import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.resolver.AbstractRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import java.util.List;

public abstract class AbstractBuildingDependentRequestResolver<R extends IRequestable> extends AbstractRequestResolver<R> {
    protected AbstractBuildingDependentRequestResolver(ILocation location, IToken<?> token) {
        super(location, token);
    }

    protected AbstractBuilding building(IRequestManager manager) {
        return manager.getColony().getRequesterBuildingForPosition(getLocation().getInDimensionLocation()) instanceof AbstractBuilding b ? b : null;
    }

    @Override public boolean canResolveRequest(IRequestManager manager, IRequest<? extends R> request) {
        AbstractBuilding building = building(manager);
        return building != null && canResolveForBuilding(manager, request, building);
    }

    @Override public List<IToken<?>> attemptResolveRequest(IRequestManager manager, IRequest<? extends R> request) {
        AbstractBuilding building = building(manager);
        return building == null ? null : attemptResolveForBuilding(manager, request, building);
    }

    @Override public void resolveRequest(IRequestManager manager, IRequest<? extends R> request) {
        AbstractBuilding building = building(manager);
        if (building != null) {
            resolveForBuilding(manager, request, building);
        }
    }

    public abstract boolean canResolveForBuilding(IRequestManager manager, IRequest<? extends R> request, AbstractBuilding building);

    public abstract List<IToken<?>> attemptResolveForBuilding(IRequestManager manager, IRequest<? extends R> request, AbstractBuilding building);

    public abstract void resolveForBuilding(IRequestManager manager, IRequest<? extends R> request, AbstractBuilding building);
}
