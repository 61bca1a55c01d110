// Stand-in for MineColonies' WorldUtil: chunk and block loaded checks.
package com.minecolonies.api.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class WorldUtil {
    private WorldUtil() {
    }

    public static boolean isChunkLoaded(Level level, int chunkX, int chunkZ) { return level.m_7232_(chunkX, chunkZ); }

    public static boolean isBlockLoaded(Level level, BlockPos pos) { return isChunkLoaded(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
}
