// Stand-in for Minecraft 1.20.1's Level: block states, block entities (ticking those that tick), loaded chunks and the game time.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Level implements LevelAccessor {
    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private long gameTime;

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    @Override public boolean m_5776_() { return f_46443_; }

    public ResourceKey<Level> m_46472_() { return dimension; }

    /** getGameTime */
    public long m_46467_() { return gameTime; }

    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    public MinecraftServer m_7654_() { return null; }

    public RegistryAccess m_9598_() { return registryAccess; }

    /** getBlockState: air where nothing was set. */
    public BlockState m_8055_(BlockPos pos) {
        return states.getOrDefault(new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), Blocks.f_50016_.m_49966_());
    }

    /** setBlock */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored and no block updates run, so this always returns true, while
        // Minecraft's returns false outside the build height.
        states.put(new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), state);
        return true;
    }

    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockPos pos, BlockEntity blockEntity) { blockEntities.put(pos, blockEntity); }

    /** tickBlockEntities */
    public void m_46463_() {
        // Every stored block entity that implements TickingBlockEntity ticks, in any chunk, while
        // Minecraft skips removed ones and those in chunks that are not ticking.
        for (BlockEntity blockEntity : blockEntities.values()) {
            if (blockEntity instanceof TickingBlockEntity ticking) {
                ticking.tick();
            }
        }
    }

    /** hasChunk */
    public boolean m_7232_(int chunkX, int chunkZ) { return !unloadedChunks.contains(chunkKey(chunkX, chunkZ)); }

    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        if (loaded) {
            unloadedChunks.remove(chunkKey(chunkX, chunkZ));
        } else {
            unloadedChunks.add(chunkKey(chunkX, chunkZ));
        }
    }

    private static long chunkKey(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }
}
