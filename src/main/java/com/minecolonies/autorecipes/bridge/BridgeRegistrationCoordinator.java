/*
 * Drives bridge resolver registration from the server tick. A periodic audit walks every colony
 * and queues a task for each supported building that is neither confirmed nor already scheduled.
 * Each tick, at most two due tasks are passed to BridgeResolverRegistrar. A success or
 * not-applicable result marks the building confirmed, while a not-ready result or an exception
 * requeues it with exponential backoff. All state is static and shared by the event handlers, and
 * it is cleared on server start and stop so nothing carries between sessions.
 */
package com.minecolonies.autorecipes.bridge;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.autorecipes.AutoRecipesMod;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server-thread supervisor that periodically discovers bridge huts and registers their resolvers,
 * retrying failed registrations with a rate-limited exponential backoff.
 */
public final class BridgeRegistrationCoordinator {
    /**
     * Nothing runs before server tick 40, and this is also the tick of the first audit.
     */
    private static final int INITIAL_DELAY_TICKS = 40;
    /**
     * Caps registrar calls per tick so a large backlog is spread across ticks.
     */
    private static final int MAX_REGISTRATIONS_PER_TICK = 2;
    private static final int AUDIT_INTERVAL_TICKS = 6000;
    private static final int MAX_NORMAL_BACKOFF_TICKS = 1200;
    private static final int QUARANTINED_BACKOFF_TICKS = 6000;
    private static final int QUARANTINE_AFTER_ATTEMPTS = 8;

    /**
     * Min-heap ordered by due tick. An entry is only acted on while it is the exact object
     * SCHEDULED maps for its key.
     */
    private static final PriorityQueue<RetryTask> PENDING =
            new PriorityQueue<>(Comparator.comparingLong(RetryTask::nextAttemptTick));
    /**
     * Holds at most one live task per building key, because schedule() refuses a second one.
     */
    private static final Map<BuildingKey, RetryTask> SCHEDULED = new HashMap<>();
    /**
     * Buildings whose last attempt succeeded or did not apply. It is emptied at every audit, so
     * each building is rechecked every 6000 ticks.
     */
    private static final Set<BuildingKey> CONFIRMED = new HashSet<>();
    private static long nextAuditTick = INITIAL_DELAY_TICKS;

    private BridgeRegistrationCoordinator() {}

    @SubscribeEvent
    public static void onServerStarting(final ServerStartingEvent event) {
        reset();
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        reset();
    }

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, so the work happens once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Skips when there is no current server or when m_130010_ returns false.
        if (server == null || !server.m_130010_()) {
            return;
        }

        // Every due tick and audit tick is compared against this m_129921_ count.
        final long now = server.m_129921_();
        if (now < INITIAL_DELAY_TICKS) {
            return;
        }

        if (now >= nextAuditTick) {
            // Clearing first means every supported building gets a fresh task during this audit.
            CONFIRMED.clear();
            discoverBridgeHuts(now);
            // Example: an audit at tick 40 sets the next audit to tick 6040.
            nextAuditTick = now + AUDIT_INTERVAL_TICKS;
        }

        int processed = 0;
        // The loop stops after two processed tasks, on an empty queue, or at the first head that
        // is not yet due. Skipped stale entries do not count toward the cap.
        while (processed < MAX_REGISTRATIONS_PER_TICK
                && !PENDING.isEmpty()
                && PENDING.peek().nextAttemptTick() <= now) {
            final RetryTask task = PENDING.poll();
            // Skip stale queue entries superseded by a newer task for the same building.
            if (SCHEDULED.get(task.key()) != task) {
                continue;
            }
            // The key is removed before processing so that a retry's schedule() call is not
            // blocked by the duplicate guard.
            SCHEDULED.remove(task.key());
            process(task, now);
            processed++;
        }
    }

    private static void discoverBridgeHuts(final long now) {
        for (final IColony colony : IColonyManager.getInstance().getAllColonies()) {
            // Skips colonies with no world, with f_46443_ set on the world, or with no server
            // building manager.
            if (colony == null || colony.getWorld() == null || colony.getWorld().f_46443_
                    || colony.getServerBuildingManager() == null) {
                continue;
            }
            for (final IBuilding rawBuilding : colony.getServerBuildingManager().getBuildings().values()) {
                if (!(rawBuilding instanceof AbstractBuilding building) || !isSupportedBridgeBuilding(building)) {
                    continue;
                }
                // Keys are record values built from the dimension location, the colony ID and the
                // m_7949_ position, so equal buildings compare equal in the map and the set.
                final BuildingKey key = new BuildingKey(
                        colony.getDimension().m_135782_(), colony.getID(), building.getPosition().m_7949_());
                if (!CONFIRMED.contains(key) && !SCHEDULED.containsKey(key)) {
                    // Starts with zero attempts and is due now, so it can be processed later in
                    // this same tick if the cap allows.
                    schedule(new RetryTask(key, 0, now));
                }
            }
        }
    }

    private static void process(final RetryTask task, final long now) {
        // Rebuilds the dimension key from the stored location to look the colony up again, because
        // the colony may have unloaded since discovery.
        final ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, task.key().dimension());
        final IColony colony = IColonyManager.getInstance().getColonyByDimension(task.key().colonyId(), dimension);
        if (colony == null || colony.getWorld() == null) {
            retry(task, now, null);
            return;
        }
        if (colony.getServerBuildingManager() == null) {
            retry(task, now, null);
            return;
        }

        final IBuilding rawBuilding = colony.getServerBuildingManager().getBuilding(task.key().position());
        if (!(rawBuilding instanceof AbstractBuilding building) || !isSupportedBridgeBuilding(building)) {
            // This path does not reschedule, so a removed or unsupported building returns only if
            // a later audit finds it again.
            CONFIRMED.remove(task.key());
            return;
        }

        try {
            final BridgeResolverRegistrar.RegistrationResult result =
                    BridgeResolverRegistrar.ensureRegistered(building);
            if (result == BridgeResolverRegistrar.RegistrationResult.REGISTERED
                    || result == BridgeResolverRegistrar.RegistrationResult.ALREADY_REGISTERED
                    || result == BridgeResolverRegistrar.RegistrationResult.NOT_APPLICABLE) {
                // NOT_APPLICABLE is confirmed as well, so a building with no job-bearing module is
                // not retried until the next audit.
                CONFIRMED.add(task.key());
                return;
            }
            // Only NOT_READY reaches this line.
            retry(task, now, null);
        } catch (final RuntimeException exception) {
            // An exception is retried like NOT_READY and is passed along so it can be logged.
            retry(task, now, exception);
        }
    }

    private static void retry(final RetryTask previous, final long now, final RuntimeException exception) {
        final int attempts = previous.attempts() + 1;
        final long delay = retryDelay(attempts);
        // The retry goes through schedule(), which succeeds because process() has already removed
        // the key from SCHEDULED.
        schedule(new RetryTask(previous.key(), attempts, now + delay));
        // A plain NOT_READY retry is never logged. Failures that threw are logged at attempts 1, 4
        // and 8, and then at 10, 20, 30 and so on.
        if (exception != null && shouldLogFailure(attempts)) {
            AutoRecipesMod.LOGGER.warn(
                    "[auto_recipes/bridge] Bridge registration deferred colony={} building={} attempt={} retryTicks={}",
                    previous.key().colonyId(), previous.key().position(), attempts, delay, exception);
        }
    }

    private static long retryDelay(final int attempts) {
        // Example delays: attempt 1 gives 40 ticks, 2 gives 80, 3 gives 160, 4 gives 320, 5 gives
        // 640, and 6 and 7 give 1200 because 20<<6 is 1280 and is capped. From attempt 8 onward
        // the delay is 6000.
        if (attempts >= QUARANTINE_AFTER_ATTEMPTS) {
            return QUARANTINED_BACKOFF_TICKS;
        }
        final int shift = Math.min(attempts, 6);
        return Math.min(MAX_NORMAL_BACKOFF_TICKS, 20L << shift);
    }

    private static boolean shouldLogFailure(final int attempts) {
        return attempts == 1 || attempts == 4 || attempts == QUARANTINE_AFTER_ATTEMPTS
                || (attempts > QUARANTINE_AFTER_ATTEMPTS && attempts % 10 == 0);
    }

    private static boolean isSupportedBridgeBuilding(final AbstractBuilding building) {
        return BridgeJobFilter.isSupportedBridgeBuilding(building);
    }

    private static void schedule(final RetryTask task) {
        // Does nothing if the building already has a live task, which keeps SCHEDULED and PENDING
        // to one live task per key.
        if (SCHEDULED.containsKey(task.key())) {
            return;
        }
        SCHEDULED.put(task.key(), task);
        PENDING.add(task);
    }

    private static void reset() {
        PENDING.clear();
        SCHEDULED.clear();
        CONFIRMED.clear();
        // The audit schedule returns to its first-audit tick, so after a restart discovery runs
        // again once the server reaches tick 40.
        nextAuditTick = INITIAL_DELAY_TICKS;
    }

    private record BuildingKey(ResourceLocation dimension, int colonyId, BlockPos position) {}

    private record RetryTask(BuildingKey key, int attempts, long nextAttemptTick) {}
}
