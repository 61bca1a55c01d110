// Stand-in for MineColonies' IRequest: a requestable asked for by a requester, with its state, family and deliveries.
package com.minecolonies.api.colony.requestsystem.request;

import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.token.IToken;

import java.util.Collection;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface IRequest<R extends IRequestable> {
    IToken<?> getId();

    R getRequest();

    IRequester getRequester();

    RequestState getState();

    void setState(RequestState state);

    boolean hasParent();

    IToken<?> getParent();

    void setParent(IToken<?> parent);

    Collection<IToken<?>> getChildren();

    void addChild(IToken<?> child);

    List<ItemStack> getDisplayStacks();

    List<ItemStack> getDeliveries();

    void addDelivery(ItemStack stack);

    void addDelivery(List<ItemStack> stacks);
}
