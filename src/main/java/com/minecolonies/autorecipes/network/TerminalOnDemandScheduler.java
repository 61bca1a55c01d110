/*
 * Queues per-player requests for remote terminal building data and spreads the colony scans they
 * need across server ticks. enqueue turns a request into one PlayerRequest that counts its
 * colonies. Colonies with a reusable snapshot are answered at once, and the rest are attached to
 * ScanJobs keyed by dimension, colony and equipment filter, so concurrent players share a scan.
 * process runs at the end of each server tick: it moves jobs from PENDING into at most two ACTIVE
 * slots and advances them under a shared time budget, then finish and deliver turn each result
 * into entries for every waiter. All state is static and shared, and is cleared per player on
 * logout or wholesale on server stop.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.MineColoniesCompat;
import com.minecolonies.autorecipes.optimizer.LightweightCycleDetector;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class TerminalOnDemandScheduler
{
    /**
     * Wall-clock budget for one process call, in nanoseconds: 5,000,000 ns is 5 ms, and the
     * deadline is computed once and shared by all active jobs.
     */
    private static final long WORK_BUDGET_NANOS = 5_000_000L;
    /**
     * Window, in the tick values read into now, within which a repeat request with the same filter
     * is answered from LAST_RESULTS instead of scanning again.
     */
    private static final long PLAYER_COOLDOWN_TICKS = 40L;
    /**
     * Caps how many jobs are advanced in a tick; the rest wait in PENDING in insertion order.
     */
    private static final int MAX_ACTIVE_JOBS = 2;
    /**
     * A cancelled build is requeued while retryCount is below this. Retry counts 0, 1 and 2 make
     * three builds in total before falling back to the last stored snapshot.
     */
    private static final int MAX_CANCELLED_RETRIES = 2;

    /**
     * Holds one job per key while it is pending or active, so a new request can join a scan
     * already under way instead of starting another.
     */
    private static final Map<ScanKey, ScanJob> JOBS = new LinkedHashMap<>();
    private static final ArrayDeque<ScanJob> PENDING = new ArrayDeque<>();
    /**
     * Jobs currently being advanced; process iterates a copy so finished jobs can be removed
     * during the loop.
     */
    private static final Set<ScanJob> ACTIVE = new HashSet<>();
    /**
     * At most one outstanding request per player; while one exists, a further enqueue only gets a
     * status reply.
     */
    private static final Map<UUID, PlayerRequest> PLAYER_REQUESTS = new HashMap<>();
    private static final Map<UUID, Long> LAST_REQUEST_TICK = new HashMap<>();
    private static final Map<UUID, CachedResult> LAST_RESULTS = new HashMap<>();

    private TerminalOnDemandScheduler() {}

    static void enqueue(final ServerPlayer player, final boolean vanillaEquipmentOnly)
    {
        enqueue(player, vanillaEquipmentOnly, false);
    }

    static void enqueue(final ServerPlayer player, final boolean vanillaEquipmentOnly, final boolean forceRefresh)
    {
        if (player == null || player.m_9232_())
        {
            return;
        }

        final long now = player.m_9236_().m_46467_();
        final PlayerRequest existing = PLAYER_REQUESTS.get(player.m_20148_());
        // The new filter and forceRefresh are ignored until the outstanding request completes or
        // is cancelled.
        if (existing != null)
        {
            sendStatus(player, queueAhead(existing), queuedCount());
            return;
        }
        final long last = LAST_REQUEST_TICK.getOrDefault(player.m_20148_(), Long.MIN_VALUE);
        // Repeated requests within the cooldown, with the same equipment filter, are answered
        // from the last result
        if (!forceRefresh && now - last < PLAYER_COOLDOWN_TICKS)
        {
            final CachedResult cached = LAST_RESULTS.get(player.m_20148_());
            if (cached != null && now - cached.createdAtTick < PLAYER_COOLDOWN_TICKS && cached.vanillaEquipmentOnly == vanillaEquipmentOnly)
            {
                sendStatus(player, 0, queuedCount());
                AutoRecipeNetwork.sendToPlayer(new TerminalBuildingsMessage(cached.entries), player);
                return;
            }
        }
        // Recorded only after the cached path failed, so replies served from cache do not push the
        // cooldown forward.
        LAST_REQUEST_TICK.put(player.m_20148_(), now);

        final List<IColony> colonies = RequestTerminalDataMessage.manageableColonies(player);
        if (colonies.isEmpty())
        {
            AutoRecipeNetwork.sendToPlayer(new TerminalBuildingsMessage(List.of()), player);
            return;
        }

        // accept counts finished colonies against this number, and the combined message is sent
        // when the count reaches it.
        final PlayerRequest request = new PlayerRequest(player, vanillaEquipmentOnly, colonies.size());
        // Registered before the loop so a colony answered from cache that completes the request
        // can remove it again; the check after the loop then shows whether any colony still waits
        // on a job.
        PLAYER_REQUESTS.put(player.m_20148_(), request);
        for (IColony colony : colonies)
        {
            final ScanKey key = new ScanKey(colony.getDimension().m_135782_(), colony.getID(), vanillaEquipmentOnly);
            if (!forceRefresh)
            {
                final TerminalTeachingSnapshotCache.ColonyTeachingSnapshot cached = TerminalTeachingSnapshotCache.getReusableSnapshot(colony);
                if (cached != null)
                {
                    final IRegisteredStructureManager manager = MineColoniesCompat.getBuildingManager(colony);
                    final List<TerminalBuildingEntry> entries = manager == null ? List.of()
                        : RequestTerminalDataMessage.buildColonyEntries(player, colony, manager, cached, vanillaEquipmentOnly);
                    // Example: three colonies that all have reusable snapshots: the third accept
                    // returns true, so the combined entries are sent before any job exists.
                    if (request.accept(entries))
                    {
                        PLAYER_REQUESTS.remove(player.m_20148_());
                        LAST_RESULTS.put(player.m_20148_(), new CachedResult(now, vanillaEquipmentOnly, List.copyOf(request.entries)));
                        AutoRecipeNetwork.sendToPlayer(new TerminalBuildingsMessage(request.entries), player);
                    }
                    continue;
                }
            }
            // Players asking for the same colony share one scan job
            ScanJob job = JOBS.get(key);
            if (job == null)
            {
                // A new job starts at retry count 0; its constructor captures the building manager
                // and creates the build job immediately.
                job = new ScanJob(key, colony, 0);
                JOBS.put(key, job);
                PENDING.addLast(job);
            }
            // waiters is a set, so the same request is added once per job.
            job.waiters.add(request);
        }
        // True only if at least one colony went to a scan job, because the cached path removes a
        // request once it completes.
        if (PLAYER_REQUESTS.containsKey(player.m_20148_()))
        {
            sendStatus(player, queueAhead(request), queuedCount());
        }
    }

    /**
     * Detaches the player's request from every job, then drops jobs left with no waiters from all
     * three collections; jobs still wanted by other players keep running, and partial entries
     * already accepted are discarded.
     */
    static void cancel(final ServerPlayer player)
    {
        if (player == null)
        {
            return;
        }
        final PlayerRequest request = PLAYER_REQUESTS.remove(player.m_20148_());
        if (request == null)
        {
            return;
        }
        for (ScanJob job : JOBS.values())
        {
            job.waiters.remove(request);
        }
        // PENDING, ACTIVE and JOBS are each pruned, so no abandoned job keeps a slot or blocks a
        // later request for the same key.
        PENDING.removeIf(job -> job.waiters.isEmpty());
        ACTIVE.removeIf(job -> job.waiters.isEmpty());
        JOBS.entrySet().removeIf(entry -> entry.getValue().waiters.isEmpty());
    }

    /**
     * Fills slots before the loop so newly queued work starts this tick, and again after it so a
     * slot freed by a finished job is reused at once. Because the deadline is shared, the first
     * job can use the whole budget and the next is skipped until the following tick. Job order
     * follows HashSet iteration, not queue order.
     */
    private static void process()
    {
        startJobs();
        if (ACTIVE.isEmpty())
        {
            return;
        }
        final long deadline = System.nanoTime() + WORK_BUDGET_NANOS;
        final List<ScanJob> jobs = List.copyOf(ACTIVE);
        for (ScanJob job : jobs)
        {
            if (System.nanoTime() >= deadline)
            {
                break;
            }
            // False means the deadline passed with work left; the job stays active and resumes
            // next tick.
            if (!job.advance(deadline))
            {
                continue;
            }
            ACTIVE.remove(job);
            // Removed from JOBS before finish, so a retry created there can register under the
            // same key.
            JOBS.remove(job.key);
            finish(job);
        }
        startJobs();
    }

    private static void startJobs()
    {
        while (ACTIVE.size() < MAX_ACTIVE_JOBS && !PENDING.isEmpty())
        {
            final ScanJob job = PENDING.removeFirst();
            // A job whose waiters all left while it was queued is discarded here instead of taking
            // a slot.
            if (job.waiters.isEmpty())
            {
                JOBS.remove(job.key);
                continue;
            }
            ACTIVE.add(job);
        }
    }

    /**
     * While retries remain, a cancelled build is replaced by a new job carrying the same waiters
     * at the back of PENDING, and nobody is answered yet.
     */
    private static void finish(final ScanJob job)
    {
        if (job.build != null && job.build.isCancelled())
        {
            if (job.retryCount < MAX_CANCELLED_RETRIES)
            {
                final ScanJob retry = new ScanJob(job.key, job.colony, job.retryCount + 1);
                retry.waiters.addAll(job.waiters);
                if (!retry.waiters.isEmpty())
                {
                    JOBS.put(retry.key, retry);
                    PENDING.addLast(retry);
                }
                return;
            }
            // Out of retries: fall back to whatever snapshot was built last
            deliver(job, TerminalTeachingSnapshotCache.getLastSnapshot(job.colony));
            return;
        }
        // A null snapshot means there was no build job; it skips completeBuild and makes deliver
        // use the lightweight entries.
        if (job.snapshot != null)
        {
            TerminalTeachingSnapshotCache.completeBuild(job.build);
        }
        deliver(job, job.snapshot);
    }

    /**
     * Iterates a copy of the waiters; entries are built separately for each request with its own
     * player and filter, and each request counts this colony once.
     */
    private static void deliver(final ScanJob job, final TerminalTeachingSnapshotCache.ColonyTeachingSnapshot snapshot)
    {
        for (PlayerRequest request : List.copyOf(job.waiters))
        {
            // The request is removed from PLAYER_REQUESTS without building entries or counting
            // this colony.
            if (request.player.m_9232_())
            {
                PLAYER_REQUESTS.remove(request.player.m_20148_());
                continue;
            }
            final List<TerminalBuildingEntry> entries = snapshot == null
                ? RequestTerminalDataMessage.buildLightweightColonyEntries(request.player, job.colony, job.buildingManager)
                : RequestTerminalDataMessage.buildColonyEntries(request.player, job.colony, job.buildingManager, snapshot, request.vanillaEquipmentOnly);
            if (request.accept(entries))
            {
                PLAYER_REQUESTS.remove(request.player.m_20148_());
                // Stamped with the tick at delivery, so the cooldown window for cached replies
                // starts when the result was produced.
                LAST_RESULTS.put(request.player.m_20148_(), new CachedResult(request.player.m_9236_().m_46467_(), request.vanillaEquipmentOnly, List.copyOf(request.entries)));
                AutoRecipeNetwork.sendToPlayer(new TerminalBuildingsMessage(request.entries), request.player);
            }
        }
    }

    /**
     * Counts jobs, not players; a job shared by several players counts once.
     */
    private static int queuedCount() { return PENDING.size() + ACTIVE.size(); }

    /**
     * Counts queued and active jobs that this request is not waiting on. Example: PENDING holds
     * this player's job A and another job B, and ACTIVE holds job C, which gives 2.
     */
    private static int queueAhead(final PlayerRequest request)
    {
        int ahead = 0;
        for (ScanJob job : PENDING)
        {
            if (!job.waiters.contains(request))
            {
                ahead++;
            }
        }
        for (ScanJob job : ACTIVE)
        {
            if (!job.waiters.contains(request))
            {
                ahead++;
            }
        }
        return ahead;
    }

    private static void sendStatus(final ServerPlayer player, final int ahead, final int queued)
    {
        AutoRecipeNetwork.sendToPlayer(new TerminalQueueStatusMessage(ahead, queued), player);
    }

    public static final class Events
    {
        /**
         * Only the END phase runs work, so scanning happens once per server tick.
         */
        @SubscribeEvent
        public static void onServerTick(final TickEvent.ServerTickEvent event)
        {
            if (event.phase == TickEvent.Phase.END)
            {
                TerminalOnDemandScheduler.process();
            }
        }

        @SubscribeEvent
        public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event)
        {
            // Cancels any outstanding request and forgets the cooldown and cached result, so a
            // returning player starts fresh.
            if (event.getEntity() instanceof ServerPlayer player)
            {
                TerminalOnDemandScheduler.cancel(player);
                TerminalOnDemandScheduler.LAST_REQUEST_TICK.remove(player.m_20148_());
                TerminalOnDemandScheduler.LAST_RESULTS.remove(player.m_20148_());
                RequestTerminalDataMessage.clearFor(player.m_20148_());
            }
        }

        @SubscribeEvent
        public static void onServerStopped(final ServerStoppedEvent event)
        {
            TerminalOnDemandScheduler.clearAll();
        }
    }

    /**
     * Like cancel, but it also resets cooldown and cached results, and it prunes empty jobs even
     * when no request was outstanding.
     */
    static void clearFor(final UUID playerId)
    {
        if (playerId == null)
        {
            return;
        }
        final PlayerRequest request = PLAYER_REQUESTS.remove(playerId);
        if (request != null)
        {
            for (ScanJob job : JOBS.values())
            {
                job.waiters.remove(request);
            }
        }
        LAST_REQUEST_TICK.remove(playerId);
        LAST_RESULTS.remove(playerId);
        PENDING.removeIf(job -> job.waiters.isEmpty());
        ACTIVE.removeIf(job -> job.waiters.isEmpty());
        JOBS.entrySet().removeIf(entry -> entry.getValue().waiters.isEmpty());
    }

    /**
     * Also clears the snapshot cache and the cycle detector, so nothing built for a previous
     * server survives a restart.
     */
    static void clearAll()
    {
        JOBS.clear();
        PENDING.clear();
        ACTIVE.clear();
        PLAYER_REQUESTS.clear();
        LAST_REQUEST_TICK.clear();
        LAST_RESULTS.clear();
        TerminalTeachingSnapshotCache.clear();
        LightweightCycleDetector.clear();
    }

    /**
     * One scan of one colony for one filter. A null build makes advance finish at once with no
     * snapshot, which leads to the lightweight entries.
     */
    private static final class ScanJob
    {
        private final ScanKey key;
        private final IColony colony;
        private final IRegisteredStructureManager buildingManager;
        private final Set<PlayerRequest> waiters = new HashSet<>();
        private final TerminalTeachingSnapshotCache.SnapshotBuildJob build;
        private final int retryCount;
        /**
         * Set only once the build reports completion.
         */
        private TerminalTeachingSnapshotCache.ColonyTeachingSnapshot snapshot;

        private ScanJob(final ScanKey key, final IColony colony, final int retryCount)
        {
            this.key = key;
            this.colony = colony;
            this.retryCount = retryCount;
            this.buildingManager = MineColoniesCompat.getBuildingManager(colony);
            this.build = TerminalTeachingSnapshotCache.createBuildJob(colony, buildingManager);
        }

        /**
         * Runs the build until the deadline; returns true once the job is done (finished, missing or cancelled).
         */
        private boolean advance(final long deadline)
        {
            if (build == null || build.isCancelled())
            {
                return true;
            }
            if (!build.advanceUntil(deadline))
            {
                return false;
            }
            snapshot = build.snapshot();
            return true;
        }
    }

    private static final class PlayerRequest
    {
        private final ServerPlayer player;
        private final boolean vanillaEquipmentOnly;
        private final int expected;
        /**
         * Entries from all colonies collect here in the order the colonies finish, not in colony
         * list order.
         */
        private final List<TerminalBuildingEntry> entries = new ArrayList<>();
        private int completed;

        private PlayerRequest(final ServerPlayer player, final boolean vanillaEquipmentOnly, final int expected)
        {
            this.player = player;
            this.vanillaEquipmentOnly = vanillaEquipmentOnly;
            this.expected = expected;
        }

        private boolean accept(final List<TerminalBuildingEntry> result)
        {
            entries.addAll(result);
            // Example: with expected 2, the first call makes completed 1 and returns false; the
            // second makes it 2 and returns true. enqueue returns early for an empty colony list,
            // so expected is never 0.
            return ++completed >= expected;
        }
    }

    /**
     * The filter is part of the key, so the same colony requested with and without the vanilla
     * filter gets two separate jobs.
     */
    private record ScanKey(ResourceLocation dimension, int colonyId, boolean vanillaEquipmentOnly) {}

    private record CachedResult(long createdAtTick, boolean vanillaEquipmentOnly, List<TerminalBuildingEntry> entries) {}
}
