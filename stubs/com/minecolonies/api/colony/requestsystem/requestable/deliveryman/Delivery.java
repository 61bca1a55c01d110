// Stand-in for MineColonies' Delivery: carry a stack from one location to another.
package com.minecolonies.api.colony.requestsystem.requestable.deliveryman;

import com.minecolonies.api.colony.requestsystem.location.ILocation;

import net.minecraft.world.item.ItemStack;

public class Delivery extends AbstractDeliverymanRequestable {
    private final ILocation start;
    private final ILocation target;
    private final ItemStack stack;

    public Delivery(ILocation start, ILocation target, ItemStack stack, int priority) {
        super(priority);
        this.start = start;
        this.target = target;
        this.stack = stack;
    }

    public ILocation getStart() { return start; }

    public ILocation getTarget() { return target; }

    public ItemStack getStack() { return stack; }
}
