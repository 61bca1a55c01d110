// Stand-in for MineColonies' RequestState, in its life-cycle order.
package com.minecolonies.api.colony.requestsystem.request;

public enum RequestState {
    CREATED, REPORTED, ASSIGNED, IN_PROGRESS, FOLLOWUP_IN_PROGRESS, RESOLVED, COMPLETED, FAILED, CANCELLED, OVERRULED, FINALIZING, RECEIVED
}
