// Stand-in for MineColonies' IConcreteDeliverable: a deliverable naming its exact stacks.
package com.minecolonies.api.colony.requestsystem.requestable;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface IConcreteDeliverable extends IDeliverable {
    List<ItemStack> getRequestedItems();
}
