/*
 * Computes and caches how many citizens a residence can house from its beds. The bed count is the
 * larger of the module's registered beds and an optional scan of the building's bounds. A config
 * flag can keep the building level as a floor under that count. tickResidence rescans each
 * residence on a staggered tick and recalculates the colony's citizen limit when the result
 * changes. The static cache is keyed by dimension, colony and position, and it is shared with the
 * bed event handlers through invalidate.
 */
package com.minecolonies.autorecipes.residence;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.util.WorldUtil;
import com.minecolonies.autorecipes.AutoRecipesConfig;
import com.minecolonies.autorecipes.AutoRecipesMod;
import com.minecolonies.core.colony.buildings.modules.BedHandlingModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Tuple;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class ResidenceCapacityService
{
    /**
     * Marks a scan that could not run, as opposed to a scan that found zero beds.
     */
    private static final int UNKNOWN_SCAN = -1;
    /**
     * Holds the bed count and scan tick for each residence. It is filled by getBedCapacity and
     * cleared per building by invalidate.
     */
    private static final Map<String, CacheEntry> CACHE = new HashMap<>();

    private ResidenceCapacityService()
    {
    }

    /**
     * With the level minimum enabled, a level 3 residence with 2 beds gets max(3, 2) = 3. With it
     * disabled it gets 2. A null building yields 0.
     */
    public static int getCapacity(final IBuilding building)
    {
        if (building == null)
        {
            return 0;
        }
        final int levelCapacity = Math.max(0, building.getBuildingLevel());
        final int bedCapacity = getBedCapacity(building, false);
        return Math.max(0, AutoRecipesConfig.RESIDENCE_KEEP_LEVEL_MINIMUM.get() ? Math.max(levelCapacity, bedCapacity) : bedCapacity);
    }

    public static void tickResidence(final IBuilding building)
    {
        if (building == null || building.getColony() == null || building.getColony().getWorld() == null)
        {
            return;
        }

        final Level world = building.getColony().getWorld();
        // The interval is never below 20 ticks, whatever the config says.
        final int interval = Math.max(20, AutoRecipesConfig.RESIDENCE_SCAN_INTERVAL_TICKS.get());
        // Stagger scans across residences by their position.
        if (world.m_46467_() % interval != Math.floorMod(building.getPosition().m_121878_(), interval))
        {
            return;
        }

        // The previous value must be read before the forced scan overwrites the cache, or it would
        // always equal current. With no cache entry, previous assumes zero beds.
        final int previous = getCachedFinalCapacity(building);
        final int bedCapacity = getBedCapacity(building, true);
        final int current = getCapacity(building);
        // The colony is only recalculated and marked dirty when the final capacity actually
        // changed.
        if (previous != current)
        {
            building.getColony().getCitizenManager().calculateMaxCitizens();
            building.markDirty();
            if (AutoRecipesConfig.RESIDENCE_LOG_CAPACITY_CHANGES.get())
            {
                AutoRecipesMod.LOGGER.info("[auto_recipes/residence] Residence {} levelCapacity={} bedCapacity={} finalCapacity={}",
                    building.getPosition(),
                    building.getBuildingLevel(),
                    bedCapacity,
                    current);
            }
        }
    }

    public static void invalidate(final IBuilding building)
    {
        if (building != null)
        {
            CACHE.remove(cacheKey(building));
        }
    }

    /**
     * Works out the same final capacity as getCapacity, but only from the cached bed count,
     * without scanning.
     */
    private static int getCachedFinalCapacity(final IBuilding building)
    {
        final CacheEntry entry = CACHE.get(cacheKey(building));
        final int bedCapacity = entry == null ? 0 : entry.bedCapacity();
        return AutoRecipesConfig.RESIDENCE_KEEP_LEVEL_MINIMUM.get() ? Math.max(Math.max(building.getBuildingLevel(), 0), bedCapacity) : bedCapacity;
    }

    private static int getBedCapacity(final IBuilding building, final boolean forceRefresh)
    {
        final Level world = building.getColony() == null ? null : building.getColony().getWorld();
        final long now = world == null ? 0L : world.m_46467_();
        final String key = cacheKey(building);
        final CacheEntry cached = CACHE.get(key);
        final int interval = Math.max(20, AutoRecipesConfig.RESIDENCE_SCAN_INTERVAL_TICKS.get());
        // A cached count younger than one interval is reused unless the caller forces a refresh.
        // With no world, now stays 0.
        if (!forceRefresh && cached != null && now - cached.lastScanTick() < interval)
        {
            return cached.bedCapacity();
        }

        final int registeredBeds = countRegisteredBeds(building);
        int scannedBeds = UNKNOWN_SCAN;
        if (AutoRecipesConfig.RESIDENCE_DYNAMIC_BED_SCAN.get() && world != null)
        {
            scannedBeds = scanActualBeds(building, world);
        }

        // A scan can raise the count above the registered beds but never lower it. For example, 2
        // registered and 3 scanned gives 3. When the scan was skipped or failed, the count is the
        // 2 registered beds.
        final int bedCapacity = scannedBeds == UNKNOWN_SCAN ? registeredBeds : Math.max(scannedBeds, registeredBeds);
        CACHE.put(key, new CacheEntry(Math.max(0, bedCapacity), now));
        return Math.max(0, bedCapacity);
    }

    private static int countRegisteredBeds(final IBuilding building)
    {
        final BedHandlingModule bedModule = building.getModule(BedHandlingModule.class);
        // The registered positions are put in a set so that a position listed twice counts once.
        return bedModule == null ? 0 : new HashSet<>(bedModule.getRegisteredBlocks()).size();
    }

    private static int scanActualBeds(final IBuilding building, final Level world)
    {
        final Tuple<BlockPos, BlockPos> corners = building.getCorners();
        if (corners == null || corners.m_14418_() == null || corners.m_14419_() == null)
        {
            return UNKNOWN_SCAN;
        }

        final int minX = Math.min(corners.m_14418_().m_123341_(), corners.m_14419_().m_123341_());
        final int minY = Math.min(corners.m_14418_().m_123342_(), corners.m_14419_().m_123342_());
        final int minZ = Math.min(corners.m_14418_().m_123343_(), corners.m_14419_().m_123343_());
        final int maxX = Math.max(corners.m_14418_().m_123341_(), corners.m_14419_().m_123341_());
        final int maxY = Math.max(corners.m_14418_().m_123342_(), corners.m_14419_().m_123342_());
        final int maxZ = Math.max(corners.m_14418_().m_123343_(), corners.m_14419_().m_123343_());
        // Bounds are inclusive and the product is taken as a long so large areas cannot overflow
        // an int. For example, corners (0,0,0) and (9,4,9) give 10 × 5 × 10 = 500 blocks.
        final long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        // An area larger than the configured maximum is not scanned, so the caller falls back to
        // the registered count.
        if (volume <= 0 || volume > AutoRecipesConfig.RESIDENCE_MAX_SCAN_VOLUME.get())
        {
            return UNKNOWN_SCAN;
        }

        final Set<BlockPos> beds = new HashSet<>();
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++)
        {
            for (int z = minZ; z <= maxZ; z++)
            {
                // Columns in unloaded chunks are skipped and add no beds. Shifting by 4 turns a
                // block coordinate into its chunk coordinate.
                if (!WorldUtil.isChunkLoaded(world, x >> 4, z >> 4))
                {
                    continue;
                }

                for (int y = minY; y <= maxY; y++)
                {
                    cursor.m_122178_(x, y, z);
                    if (!WorldUtil.isBlockLoaded(world, cursor))
                    {
                        continue;
                    }

                    final BlockState state = world.m_8055_(cursor);
                    // Only the head half is counted, so each two-block bed counts once.
                    if (state.m_60734_() instanceof BedBlock && state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD)
                    {
                        // The cursor is mutable and moves on every step, so the set stores an
                        // immutable copy.
                        final BlockPos bedPos = cursor.m_7949_();
                        final IBuilding owner = ResidenceBuildingLookup.findOwningResidence(world, bedPos);
                        // A bed counts for this residence only if no residence contains it or this
                        // residence is its nearest owner. This keeps a bed in overlapping bounds
                        // from being counted by two residences.
                        if (owner == null || owner.getPosition().equals(building.getPosition()))
                        {
                            beds.add(bedPos);
                        }
                    }
                }
            }
        }

        return beds.size();
    }

    private static String cacheKey(final IBuilding building)
    {
        final Level world = building.getColony() == null ? null : building.getColony().getWorld();
        final String dimension = world == null ? "unknown" : world.m_46472_().m_135782_().toString();
        final int colonyId = building.getColony() == null ? -1 : building.getColony().getID();
        // A missing world or colony gives "unknown" and -1 in the key, so such buildings can still
        // be cached.
        return dimension + ":" + colonyId + ":" + building.getPosition().m_121878_();
    }

    private record CacheEntry(int bedCapacity, long lastScanTick)
    {
    }
}
