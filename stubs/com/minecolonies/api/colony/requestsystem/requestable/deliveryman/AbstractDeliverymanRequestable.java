// Stand-in for MineColonies' AbstractDeliverymanRequestable: a courier task with a priority.
package com.minecolonies.api.colony.requestsystem.requestable.deliveryman;

import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;

public abstract class AbstractDeliverymanRequestable implements IRequestable {
    private final int priority;

    protected AbstractDeliverymanRequestable(int priority) {
        this.priority = priority;
    }

    public int getPriority() { return priority; }

    /** Priority of a new delivery: higher when it hands on crafted results. */
    public static int getDefaultDeliveryPriority(boolean highPriority) { return highPriority ? 10 : 1; }
}
