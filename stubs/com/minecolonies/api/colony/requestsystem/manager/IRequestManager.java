// Stand-in for MineColonies' IRequestManager: a colony's requests.
package com.minecolonies.api.colony.requestsystem.manager;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.requestsystem.factory.IFactoryController;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.resolver.IQueuedRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;

public interface IRequestManager {
    IColony getColony();

    IFactoryController getFactoryController();

    <T extends IRequestable> IToken<?> createRequest(IRequester requester, T object);

    IRequest<?> getRequestForToken(IToken<?> token);

    void updateRequestState(IToken<?> token, RequestState state);

    IQueuedRequestResolver getPlayerResolver();

    IQueuedRequestResolver getRetryingRequestResolver();
}
