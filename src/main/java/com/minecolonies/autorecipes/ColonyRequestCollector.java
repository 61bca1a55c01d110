/*
 * Gathers a colony's active requests with a breadth-first walk. The walk starts from every
 * building's open requests and from the player and retrying resolvers' assignment lists, and each
 * visited request queues its parent and children. A seen set limits each token to one lookup, so
 * cycles and shared parents still end the walk. Only active requests are returned, but inactive
 * ones are still expanded, so an active child under a finished parent is still found.
 */
package com.minecolonies.autorecipes;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.token.IToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Collects open and assigned request tokens by walking MineColonies' request hierarchy. */
public final class ColonyRequestCollector {
    private ColonyRequestCollector() {
    }

    /**
     * Returns active requests reachable from building queues and assignment lists, following
     * parents and children token by token and visiting each token once.
     */
    public static List<RequestNode> collectReachableRequests(IColony colony,
            IRegisteredStructureManager buildingManager) {
        // Any missing input yields an empty immutable list rather than an exception.
        if (colony == null || buildingManager == null || colony.getRequestManager() == null) {
            return List.of();
        }

        IRequestManager requestManager = colony.getRequestManager();
        ArrayDeque<IToken<?>> pending = new ArrayDeque<>();
        for (IBuilding building : buildingManager.getBuildings().values()) {
            if (building == null) {
                continue;
            }
            for (Collection<IToken<?>> tokens : building.getOpenRequestsByRequestableType().values()) {
                addTokens(pending, tokens);
            }
        }
        if (requestManager.getPlayerResolver() != null) {
            addTokens(pending, requestManager.getPlayerResolver().getAllAssignedRequests());
        }
        if (requestManager.getRetryingRequestResolver() != null) {
            addTokens(pending, requestManager.getRetryingRequestResolver().getAllAssignedRequests());
        }

        // Deduplication relies on the tokens' equals and hashCode. The same token may be queued
        // many times but is looked up only once.
        Set<IToken<?>> seen = new HashSet<>();
        List<RequestNode> requests = new ArrayList<>();
        while (!pending.isEmpty()) {
            IToken<?> token = pending.removeFirst();
            if (token == null || !seen.add(token)) {
                continue;
            }
            IRequest<?> request;
            // A lookup that throws is treated like a missing request: the token is skipped and
            // none of its relatives are queued through it.
            try {
                request = requestManager.getRequestForToken(token);
            } catch (RuntimeException ignored) {
                continue;
            }
            if (request == null) {
                continue;
            }
            // Example: seed A is active, its parent P is past IN_PROGRESS, and P's other child B
            // is active. A is added, P is looked up and expanded but not added, then B is added,
            // giving [A, B].
            if (isActiveDemand(request.getState())) {
                requests.add(new RequestNode(token, request));
            }
            if (request.hasParent()) {
                addToken(pending, request.getParent());
            }
            addTokens(pending, request.getChildren());
        }
        // The result is immutable and keeps breadth-first visit order.
        return List.copyOf(requests);
    }

    /** A request counts as active demand while its state is at or before IN_PROGRESS. */
    public static boolean isActiveDemand(RequestState state) {
        // Relies on RequestState's declaration order: constants declared up to and including
        // IN_PROGRESS count and later ones don't. A null state never counts.
        return state != null && state.ordinal() <= RequestState.IN_PROGRESS.ordinal();
    }

    private static void addTokens(ArrayDeque<IToken<?>> pending, Collection<? extends IToken<?>> tokens) {
        if (tokens == null) {
            return;
        }
        for (IToken<?> token : tokens) {
            addToken(pending, token);
        }
    }

    private static void addToken(ArrayDeque<IToken<?>> pending, IToken<?> token) {
        if (token != null) {
            pending.addLast(token);
        }
    }

    public record RequestNode(IToken<?> token, IRequest<?> request) {
    }
}
