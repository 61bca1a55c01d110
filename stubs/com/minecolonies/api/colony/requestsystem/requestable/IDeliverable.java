// Stand-in for MineColonies' IDeliverable: a requestable delivered as items.
package com.minecolonies.api.colony.requestsystem.requestable;

import net.minecraft.world.item.ItemStack;

public interface IDeliverable extends IRequestable {
    ItemStack getResult();

    int getCount();

    int getMinimumCount();
}
