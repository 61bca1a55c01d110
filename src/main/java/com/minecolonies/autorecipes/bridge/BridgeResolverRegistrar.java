/*
 * For one building, collects the job entries of its simple crafting modules. For each job it makes
 * sure one bridged request resolver and one bridged production resolver, matching the building's
 * location and that job, are registered and listed in the building's provider assignments. An
 * already linked resolver is reused first, then an orphaned one from the identity store, and
 * otherwise a new one is created and registered. Idle duplicates are removed along the way. The
 * assignment list is written back only when something changed, and the links are then verified
 * against the store.
 */
package com.minecolonies.autorecipes.bridge;

import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.resolver.IRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.util.constant.TypeConstants;
import com.minecolonies.autorecipes.AutoRecipesMod;
import com.minecolonies.autorecipes.network.RequestTerminalDataMessage;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import com.minecolonies.core.colony.buildings.modules.SimpleCraftingModule;
import com.minecolonies.core.colony.requestsystem.management.IStandardRequestManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Ensures bridge-owned request and production resolvers exist for each crafting job of a building
 * and are linked to the building's provider assignments, removing idle duplicate resolvers.
 */
public final class BridgeResolverRegistrar {
    private BridgeResolverRegistrar() {}

    public static RegistrationResult ensureRegistered(final AbstractBuilding building) {
        // Returns NOT_READY without touching anything when the building, colony, world or
        // requester is missing, when f_46443_ is set on the world, or when the request manager is
        // not an IStandardRequestManager.
        if (building == null || building.getColony() == null || building.getColony().getWorld() == null
                || building.getColony().getWorld().f_46443_ || building.getRequester() == null
                || !(building.getColony().getRequestManager() instanceof IStandardRequestManager manager)) {
            return RegistrationResult.NOT_READY;
        }

        // Removes duplicate jobs shared by several modules while keeping module order.
        final Set<JobEntry> jobs = new LinkedHashSet<>();
        for (final ICraftingBuildingModule module : building.getModulesByType(ICraftingBuildingModule.class)) {
            if (module instanceof SimpleCraftingModule
                    && module instanceof AbstractCraftingBuildingModule craftingModule) {
                final JobEntry jobEntry = CraftingScopeService.jobEntryOf(craftingModule);
                if (jobEntry != null) {
                    jobs.add(jobEntry);
                }
            }
        }
        if (jobs.isEmpty()) {
            return RegistrationResult.NOT_APPLICABLE;
        }

        final Collection<IToken<?>> storedAssignments =
                manager.getProviderResolverAssignmentDataStore().getAssignments().get(building.getId());
        if (storedAssignments == null || storedAssignments.isEmpty()) {
            // A building with no stored assignment list yet is treated as not ready, and no list
            // is built from scratch.
            return RegistrationResult.NOT_READY;
        }

        // This working copy gains new IDs and loses removed duplicates. The store is not written
        // until the end.
        final List<IToken<?>> assignments = new ArrayList<>(storedAssignments);
        final ILocation location = building.getRequester().getLocation();
        boolean changed = false;
        for (final JobEntry job : jobs) {
            // The request resolver is handled before the production one, and each selection scans
            // the working list as it stands at that moment.
            final ResolverSelection<BridgedCraftingRequestResolver> requestSelection = selectResolver(
                    manager, assignments, location, job, BridgedCraftingRequestResolver.class);
            final BridgedCraftingRequestResolver requestResolver;
            if (requestSelection.resolver() == null) {
                requestResolver = new BridgedCraftingRequestResolver(
                        location, manager.getFactoryController().getNewInstance(TypeConstants.ITOKEN), job);
                manager.getResolverHandler().registerResolver(requestResolver);
                changed = true;
            } else {
                requestResolver = requestSelection.resolver();
                // Removing duplicates counts as a change, so the trimmed list gets written back.
                changed |= requestSelection.cleanedDuplicates();
            }
            // A reused orphan or a newly created resolver is not yet in the list, and adding its
            // ID here links it to the building.
            if (!assignments.contains(requestResolver.getId())) {
                assignments.add(requestResolver.getId());
                changed = true;
            }

            final ResolverSelection<BridgedCraftingProductionResolver> productionSelection = selectResolver(
                    manager, assignments, location, job, BridgedCraftingProductionResolver.class);
            final BridgedCraftingProductionResolver productionResolver;
            if (productionSelection.resolver() == null) {
                productionResolver = new BridgedCraftingProductionResolver(
                        location, manager.getFactoryController().getNewInstance(TypeConstants.ITOKEN), job);
                manager.getResolverHandler().registerResolver(productionResolver);
                changed = true;
            } else {
                productionResolver = productionSelection.resolver();
                changed |= productionSelection.cleanedDuplicates();
            }
            if (!assignments.contains(productionResolver.getId())) {
                assignments.add(productionResolver.getId());
                changed = true;
            }
        }

        if (changed) {
            // Stores an immutable copy under the building ID, calls markDirty on the colony, and
            // invalidates request terminal data for it.
            manager.getProviderResolverAssignmentDataStore().getAssignments().put(building.getId(), List.copyOf(assignments));
            building.getColony().markDirty();
            RequestTerminalDataMessage.invalidateFor(building.getColony());
        }

        // Verification reads the stored list, not the working copy. If any job lacks either linked
        // resolver, the result is NOT_READY and the coordinator retries.
        for (final JobEntry job : jobs) {
            if (!hasLinkedResolver(manager, building.getId(), location, job, BridgedCraftingRequestResolver.class)
                    || !hasLinkedResolver(manager, building.getId(), location, job, BridgedCraftingProductionResolver.class)) {
                return RegistrationResult.NOT_READY;
            }
        }
        // REGISTERED is returned only when this call changed something, so later audits of a
        // settled building report ALREADY_REGISTERED.
        if (changed) {
            AutoRecipesMod.LOGGER.info(
                    "[auto_recipes/bridge] Persistently registered bridge resolvers colony={} building={} jobs={}",
                    building.getColony().getID(), building.getID(), jobs.size());
            return RegistrationResult.REGISTERED;
        }
        return RegistrationResult.ALREADY_REGISTERED;
    }

    /**
     * Prefers a matching resolver already linked to the provider, then falls back to an orphaned
     * matching resolver from the identity store.
     */
    private static <T extends IRequestResolver<?>> ResolverSelection<T> selectResolver(
            final IStandardRequestManager manager,
            final List<IToken<?>> providerAssignments,
            final ILocation location,
            final JobEntry job,
            final Class<T> resolverType) {
        final List<T> linked = new ArrayList<>();
        // Keeps the first match in assignment order. Example: if matching resolvers A and B are
        // both linked, A is kept and B is removed if it has no requests.
        for (final IToken<?> token : providerAssignments) {
            final IRequestResolver<?> resolver =
                    manager.getRequestResolverIdentitiesDataStore().getIdentities().get(token);
            if (resolverType.isInstance(resolver) && resolverMatches(resolver, location, job)) {
                linked.add(resolverType.cast(resolver));
            }
        }
        if (!linked.isEmpty()) {
            final T selected = linked.get(0);
            return new ResolverSelection<>(selected, cleanDuplicateResolvers(manager, providerAssignments, selected, linked));
        }

        final List<T> orphaned = new ArrayList<>();
        // Reached only when no matching resolver is linked, so none of these orphans appear in the
        // provider's list. The caller then links the selected one.
        for (final IRequestResolver<?> resolver : manager.getRequestResolverIdentitiesDataStore().getIdentities().values()) {
            if (resolverType.isInstance(resolver) && resolverMatches(resolver, location, job)) {
                orphaned.add(resolverType.cast(resolver));
            }
        }
        if (!orphaned.isEmpty()) {
            final T selected = orphaned.get(0);
            // The other idle orphans are removed from the resolver handler. Their removal from the
            // assignment list has no effect because they were never in it.
            return new ResolverSelection<>(selected, cleanDuplicateResolvers(manager, providerAssignments, selected, orphaned));
        }
        // A null resolver tells the caller to create and register a new one.
        return new ResolverSelection<>(null, false);
    }

    private static <T extends IRequestResolver<?>> boolean cleanDuplicateResolvers(
            final IStandardRequestManager manager,
            final List<IToken<?>> providerAssignments,
            final T selected,
            final List<T> matching) {
        boolean cleaned = false;
        for (final T duplicate : matching) {
            // Duplicates that still own requests are kept.
            if (duplicate == selected || !manager.getResolverHandler().getRequestsAssignedToResolver(duplicate).isEmpty()) {
                continue;
            }
            // The ID is dropped from the working list before handler removal. If removeResolver
            // throws, the ID stays dropped, the failure is only logged at debug level, and cleaned
            // is not set for it.
            providerAssignments.remove(duplicate.getId());
            try {
                manager.getResolverHandler().removeResolver(duplicate);
                cleaned = true;
            } catch (final RuntimeException exception) {
                AutoRecipesMod.LOGGER.debug(
                        "[auto_recipes/bridge] Deferred duplicate resolver cleanup token={}", duplicate.getId(), exception);
            }
        }
        return cleaned;
    }

    private static boolean resolverMatches(final IRequestResolver<?> resolver, final ILocation location, final JobEntry job) {
        if (resolver instanceof BridgedCraftingRequestResolver requestResolver) {
            // A match needs the identical job entry and an equal location. Any other resolver type
            // never matches.
            return requestResolver.getJobEntry() == job && requestResolver.getLocation().equals(location);
        }
        if (resolver instanceof BridgedCraftingProductionResolver productionResolver) {
            return productionResolver.getJobEntry() == job && productionResolver.getLocation().equals(location);
        }
        return false;
    }

    private static <T extends IRequestResolver<?>> boolean hasLinkedResolver(
            final IStandardRequestManager manager,
            final IToken<?> provider,
            final ILocation location,
            final JobEntry job,
            final Class<T> resolverType) {
        final Collection<IToken<?>> assignments =
                manager.getProviderResolverAssignmentDataStore().getAssignments().get(provider);
        // Returns false when the provider has no stored list, and also when no token in the list
        // maps to a matching resolver of the requested type.
        if (assignments == null) {
            return false;
        }
        for (final IToken<?> token : assignments) {
            final IRequestResolver<?> resolver =
                    manager.getRequestResolverIdentitiesDataStore().getIdentities().get(token);
            if (resolverType.isInstance(resolver) && resolverMatches(resolver, location, job)) {
                return true;
            }
        }
        return false;
    }

    private record ResolverSelection<T extends IRequestResolver<?>>(T resolver, boolean cleanedDuplicates) {}

    /**
     * In the coordinator, REGISTERED, ALREADY_REGISTERED and NOT_APPLICABLE confirm the building,
     * while NOT_READY schedules a retry.
     */
    public enum RegistrationResult {
        REGISTERED,
        ALREADY_REGISTERED,
        NOT_READY,
        NOT_APPLICABLE
    }
}
