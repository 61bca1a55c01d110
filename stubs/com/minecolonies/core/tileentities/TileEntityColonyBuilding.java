// Stand-in for MineColonies' TileEntityColonyBuilding: a hut block's entity naming its colony.
package com.minecolonies.core.tileentities;

import net.minecraft.world.level.block.entity.BlockEntity;

public class TileEntityColonyBuilding extends BlockEntity {
    private final int colonyId;

    public TileEntityColonyBuilding(int colonyId) {
        this.colonyId = colonyId;
    }

    public int getColonyId() { return colonyId; }
}
