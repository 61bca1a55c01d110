// Stand-in for MineColonies' player and retrying resolvers: hold the requests nobody else could take.
package com.minecolonies.api.colony.requestsystem.resolver;

import com.minecolonies.api.colony.requestsystem.token.IToken;

import java.util.Collection;

public interface IQueuedRequestResolver {
    Collection<IToken<?>> getAllAssignedRequests();
}
