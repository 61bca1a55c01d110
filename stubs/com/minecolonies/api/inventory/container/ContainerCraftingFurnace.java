// Stand-in for MineColonies' ContainerCraftingFurnace: the teaching container of a module, for the hut at a position.
package com.minecolonies.api.inventory.container;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ContainerCraftingFurnace extends AbstractContainerMenu {
    public final BlockPos buildingPos;
    public final int moduleId;

    public ContainerCraftingFurnace(int windowId, Inventory inventory, BlockPos buildingPos, int moduleId) {
        super(windowId);
        this.buildingPos = buildingPos;
        this.moduleId = moduleId;
    }
}
