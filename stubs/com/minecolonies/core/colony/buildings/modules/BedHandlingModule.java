// Stand-in for MineColonies' BedHandlingModule: the beds registered for a hut.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public class BedHandlingModule extends AbstractBuildingModule {
    private final List<BlockPos> beds = new ArrayList<>();

    public List<BlockPos> getRegisteredBlocks() { return beds; }

    /** Registers the head of a bed placed in the hut. */
    public void onBlockPlacedInBuilding(BlockState blockState, BlockPos pos, Level world) {
        if (blockState.m_60734_() instanceof BedBlock && blockState.m_61143_(BedBlock.f_49440_) == BedPart.HEAD && !beds.contains(pos)) {
            beds.add(pos);
        }
    }

    public void removeBed(BlockPos pos) { beds.remove(pos); }
}
