// Stand-in for MineColonies' standard request implementation.
package com.minecolonies.api.colony.requestsystem.request;

import com.minecolonies.api.colony.requestsystem.requestable.IDeliverable;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.token.IToken;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

public class Request<R extends IRequestable> implements IRequest<R> {
    private final IToken<?> id;
    private final R request;
    private final IRequester requester;
    private final Set<IToken<?>> children = new LinkedHashSet<>();
    private final List<ItemStack> deliveries = new ArrayList<>();
    private RequestState state = RequestState.CREATED;
    private IToken<?> parent;

    public Request(IToken<?> id, R request, IRequester requester) {
        this.id = id;
        this.request = request;
        this.requester = requester;
    }

    @Override public IToken<?> getId() { return id; }

    @Override public R getRequest() { return request; }

    @Override public IRequester getRequester() { return requester; }

    @Override public RequestState getState() { return state; }

    @Override public void setState(RequestState state) { this.state = state; }

    @Override public boolean hasParent() { return parent != null; }

    @Override public IToken<?> getParent() { return parent; }

    @Override public void setParent(IToken<?> parent) { this.parent = parent; }

    @Override public Set<IToken<?>> getChildren() { return children; }

    @Override public void addChild(IToken<?> child) { children.add(child); }

    @Override public List<ItemStack> getDisplayStacks() {
        return request instanceof IDeliverable deliverable ? List.of(deliverable.getResult()) : List.of();
    }

    @Override public List<ItemStack> getDeliveries() { return deliveries; }

    @Override public void addDelivery(ItemStack stack) { deliveries.add(stack); }

    @Override public void addDelivery(List<ItemStack> stacks) { deliveries.addAll(stacks); }
}
