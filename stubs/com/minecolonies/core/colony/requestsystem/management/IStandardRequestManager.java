// Stand-in for MineColonies' IStandardRequestManager: the request manager's data stores and resolver handler.
package com.minecolonies.core.colony.requestsystem.management;

import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.resolver.IRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;

import java.util.Collection;
import java.util.Map;

public interface IStandardRequestManager extends IRequestManager {
    ProviderAssignments getProviderResolverAssignmentDataStore();

    ResolverIdentities getRequestResolverIdentitiesDataStore();

    ResolverHandler getResolverHandler();

    /** Which resolvers each provider (a building) owns. */
    interface ProviderAssignments {
        Map<IToken<?>, Collection<IToken<?>>> getAssignments();
    }

    /** Every registered resolver by its token. */
    interface ResolverIdentities {
        Map<IToken<?>, IRequestResolver<?>> getIdentities();
    }

    interface ResolverHandler {
        void registerResolver(IRequestResolver<?> resolver);

        void removeResolver(IRequestResolver<?> resolver);

        Collection<IToken<?>> getRequestsAssignedToResolver(IRequestResolver<?> resolver);
    }
}
