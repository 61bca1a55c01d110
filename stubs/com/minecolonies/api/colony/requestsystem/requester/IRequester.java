// Stand-in for MineColonies' IRequester: who makes requests and hears of their outcome.
package com.minecolonies.api.colony.requestsystem.requester;

import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.token.IToken;

public interface IRequester {
    IToken<?> getId();

    ILocation getLocation();

    void onRequestedRequestComplete(IRequestManager manager, IRequest<?> request);

    void onRequestedRequestCancelled(IRequestManager manager, IRequest<?> request);
}
