// Stand-in for MineColonies' StandardRequestManager: creates requests and hands each to the registered resolver of highest priority that accepts it.
package com.minecolonies.core.colony.requestsystem.management.manager;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.requestsystem.StandardFactoryController;
import com.minecolonies.api.colony.requestsystem.factory.IFactoryController;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.Request;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.resolver.IQueuedRequestResolver;
import com.minecolonies.api.colony.requestsystem.resolver.IRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.util.constant.TypeConstants;
import com.minecolonies.core.colony.requestsystem.management.IStandardRequestManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandardRequestManager implements IStandardRequestManager {
    private final IColony colony;
    private final Map<IToken<?>, IRequest<?>> requests = new LinkedHashMap<>();
    private final Map<IToken<?>, Collection<IToken<?>>> providerAssignments = new HashMap<>();
    private final Map<IToken<?>, IRequestResolver<?>> identities = new LinkedHashMap<>();
    private final Map<IToken<?>, Set<IToken<?>>> assignedByResolver = new HashMap<>();
    private final Map<IToken<?>, IToken<?>> resolverByRequest = new HashMap<>();
    private final Set<IToken<?>> unassigned = new LinkedHashSet<>();
    private final Deque<IRequest<?>> toAssign = new ArrayDeque<>();
    private boolean assigning;
    private final IQueuedRequestResolver playerResolver = () -> List.copyOf(unassigned);
    private final ResolverHandler resolverHandler = new ResolverHandler() {
        @Override public void registerResolver(IRequestResolver<?> resolver) {
            identities.put(resolver.getId(), resolver);
        }

        @Override public void removeResolver(IRequestResolver<?> resolver) {
            if (!getRequestsAssignedToResolver(resolver).isEmpty()) {
                throw new IllegalStateException("Resolver " + resolver.getId() + " still has requests");
            }
            identities.remove(resolver.getId());
            assignedByResolver.remove(resolver.getId());
        }

        @Override public Collection<IToken<?>> getRequestsAssignedToResolver(IRequestResolver<?> resolver) {
            return List.copyOf(assignedByResolver.getOrDefault(resolver.getId(), Set.of()));
        }
    };

    public StandardRequestManager(IColony colony) {
        this.colony = colony;
    }

    @Override public IColony getColony() { return colony; }

    @Override public IFactoryController getFactoryController() { return StandardFactoryController.getInstance(); }

    @Override public ProviderAssignments getProviderResolverAssignmentDataStore() { return () -> providerAssignments; }

    @Override public ResolverIdentities getRequestResolverIdentitiesDataStore() { return () -> identities; }

    @Override public ResolverHandler getResolverHandler() { return resolverHandler; }

    @Override public IQueuedRequestResolver getPlayerResolver() { return playerResolver; }

    /**
     * Always null in this stub, whereas MineColonies returns its retrying resolver, which offers
     * requests that nobody took again later.
     */
    @Override public IQueuedRequestResolver getRetryingRequestResolver() { return null; }

    @Override public IRequest<?> getRequestForToken(IToken<?> token) { return requests.get(token); }

    /** Creates the request and assigns it; one made while another is being assigned waits until its parent is linked. */
    @Override
    public <T extends IRequestable> IToken<?> createRequest(IRequester requester, T object) {
        IToken<?> token = getFactoryController().getNewInstance(TypeConstants.ITOKEN);
        requests.put(token, new Request<>(token, object, requester));
        toAssign.add(requests.get(token));
        if (!assigning) {
            assigning = true;
            try {
                while (!toAssign.isEmpty()) {
                    assign(toAssign.poll());
                }
            } finally {
                assigning = false;
            }
        }
        return token;
    }

    /** Offers the request to the resolvers by falling priority; the first that accepts it takes it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void assign(IRequest request) {
        List<IRequestResolver<?>> candidates = new ArrayList<>(identities.values());
        candidates.sort(Comparator.comparingInt((IRequestResolver<?> r) -> r.getPriority()).reversed());
        for (IRequestResolver resolver : candidates) {
            if (!resolver.getRequestType().getRawType().isInstance(request.getRequest())
                || request.getRequester() == resolver
                || !resolver.canResolveRequest(this, request)) {
                continue;
            }
            List<IToken<?>> children = resolver.attemptResolveRequest(this, request);
            if (children == null) {
                continue;
            }
            resolverByRequest.put(request.getId(), resolver.getId());
            assignedByResolver.computeIfAbsent(resolver.getId(), ignored -> new LinkedHashSet<>()).add(request.getId());
            request.setState(RequestState.ASSIGNED);
            for (IToken<?> child : children) {
                request.addChild(child);
                requests.get(child).setParent(request.getId());
            }
            if (children.stream().allMatch(child -> isDone(requests.get(child)))) {
                startResolving(request);
            }
            return;
        }
        unassigned.add(request.getId());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startResolving(IRequest request) {
        request.setState(RequestState.IN_PROGRESS);
        IRequestResolver resolver = identities.get(resolverByRequest.get(request.getId()));
        resolver.resolveRequest(this, request);
    }

    private static boolean isDone(IRequest<?> request) {
        return request.getState() == RequestState.COMPLETED;
    }

    /** RESOLVED hands on the follow-ups and completes; COMPLETED tells the requester and moves the parent on. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void updateRequestState(IToken<?> token, RequestState state) {
        IRequest request = requests.get(token);
        if (request == null) {
            return;
        }
        request.setState(state);
        IToken<?> resolverId = resolverByRequest.get(token);
        IRequestResolver resolver = resolverId == null ? null : identities.get(resolverId);
        switch (state) {
            case RESOLVED -> {
                if (resolver != null) {
                    // This stub drops the follow-up tokens this call returns and completes the
                    // request at once, whereas MineColonies waits for those follow-ups to finish
                    // first.
                    resolver.getFollowupRequestForCompletion(this, request);
                }
                updateRequestState(token, RequestState.COMPLETED);
            }
            case COMPLETED, CANCELLED, FAILED -> {
                unassigned.remove(token);
                if (resolverId != null && assignedByResolver.containsKey(resolverId)) {
                    assignedByResolver.get(resolverId).remove(token);
                }
                if (state == RequestState.COMPLETED) {
                    request.getRequester().onRequestedRequestComplete(this, request);
                } else {
                    request.getRequester().onRequestedRequestCancelled(this, request);
                }
                IRequest parent = request.hasParent() ? requests.get(request.getParent()) : null;
                if (parent != null && parent.getState() == RequestState.ASSIGNED
                    && ((Collection<IToken<?>>) parent.getChildren()).stream().allMatch(child -> isDone(requests.get(child)))) {
                    startResolving(parent);
                }
            }
            default -> {
            }
        }
    }
}
