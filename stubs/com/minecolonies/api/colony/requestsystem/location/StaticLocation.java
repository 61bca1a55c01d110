// Stand-in for MineColonies' StaticLocation: a fixed position, equal by position and dimension.
package com.minecolonies.api.colony.requestsystem.location;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record StaticLocation(BlockPos getInDimensionLocation, ResourceKey<Level> getDimension) implements ILocation {
}
