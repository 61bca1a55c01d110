// Stand-in for MineColonies' IRequestResolver: takes requests of one type and resolves them.
package com.minecolonies.api.colony.requestsystem.resolver;

import com.google.common.reflect.TypeToken;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.token.IToken;

import java.util.List;

public interface IRequestResolver<R extends IRequestable> extends IRequester {
    TypeToken<? extends R> getRequestType();

    boolean canResolveRequest(IRequestManager manager, IRequest<? extends R> request);

    /** The child requests needed first, or null when the request cannot be taken. */
    List<IToken<?>> attemptResolveRequest(IRequestManager manager, IRequest<? extends R> request);

    void resolveRequest(IRequestManager manager, IRequest<? extends R> request);

    List<IRequest<?>> getFollowupRequestForCompletion(IRequestManager manager, IRequest<? extends R> completedRequest);

    void onAssignedRequestBeingCancelled(IRequestManager manager, IRequest<? extends R> request);

    void onAssignedRequestCancelled(IRequestManager manager, IRequest<? extends R> request);

    int getPriority();
}
