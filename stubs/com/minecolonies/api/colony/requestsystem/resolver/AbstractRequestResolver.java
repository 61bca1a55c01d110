// Stand-in for MineColonies' AbstractRequestResolver: a resolver with its token and location.
package com.minecolonies.api.colony.requestsystem.resolver;

import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.token.IToken;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class AbstractRequestResolver<R extends IRequestable> implements IRequestResolver<R> {
    private final ILocation location;
    private final IToken<?> token;

    protected AbstractRequestResolver(ILocation location, IToken<?> token) {
        this.location = location;
        this.token = token;
    }

    @Override public IToken<?> getId() { return token; }

    @Override public ILocation getLocation() { return location; }

    @Override public int getPriority() { return 100; }

    @Override public void onRequestedRequestComplete(IRequestManager manager, IRequest<?> request) {
    }

    @Override public void onRequestedRequestCancelled(IRequestManager manager, IRequest<?> request) {
    }

    /** What the mod's resolvers override; nothing in the host calls it. */
    public MutableComponent getRequesterDisplayName(IRequestManager manager, IRequest<?> request) {
        return Component.m_237113_(getClass().getSimpleName());
    }
}
