// Stand-in for MineColonies' ContainerCrafting: the small or large teaching grid of a module, for the hut at a position.
package com.minecolonies.api.inventory.container;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ContainerCrafting extends AbstractContainerMenu {
    public final boolean complete;
    public final BlockPos buildingPos;
    public final int moduleId;

    public ContainerCrafting(int windowId, Inventory inventory, boolean complete, BlockPos buildingPos, int moduleId) {
        super(windowId);
        this.complete = complete;
        this.buildingPos = buildingPos;
        this.moduleId = moduleId;
    }
}
