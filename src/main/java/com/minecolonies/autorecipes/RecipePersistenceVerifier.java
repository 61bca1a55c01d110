/*
 * Rechecks, a fixed number of ticks after teaching, that a taught recipe is still held by its
 * crafting module. schedule appends a due entry to a static list that onServerTick also reads. At
 * the end of each server tick, onServerTick removes every due entry and checks that the module
 * still lists the token and still knows the storage. A failed check logs an error and sends each
 * stored recipient a failure message. clear empties the queue.
 */
package com.minecolonies.autorecipes;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Verifies, a short delay after teaching, that a terminal-taught recipe is still known by its module.
 */
public final class RecipePersistenceVerifier
{
    private static final int VERIFY_DELAY_TICKS = 20;
    /**
     * Entries keep insertion order, and each one is removed once checked, whatever the outcome.
     */
    private static final List<PendingVerification> PENDING = new ArrayList<>();

    private RecipePersistenceVerifier()
    {
    }

    public static void schedule(final IColony colony,
                                final IBuilding building,
                                final AbstractCraftingBuildingModule module,
                                final IToken<?> token,
                                final RecipeStorage storage,
                                final List<ServerPlayer> recipients)
    {
        // If any argument is missing, nothing is queued, so no check runs and no message is ever
        // sent.
        if (colony == null || colony.getWorld() == null || building == null || module == null || token == null || storage == null)
        {
            return;
        }

        // The entry is due at the world's current m_46467_ value plus VERIFY_DELAY_TICKS, for
        // example 1000 + 20 = 1020. Recipients are copied, and a null list becomes empty, so no
        // one is told.
        PENDING.add(new PendingVerification(
            colony.getWorld().m_46467_() + VERIFY_DELAY_TICKS,
            colony,
            building,
            module,
            token,
            storage,
            recipients == null ? List.of() : List.copyOf(recipients)));
    }

    public static void clear()
    {
        PENDING.clear();
    }

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event)
    {
        // Only the END phase runs, so the queue is scanned once per server tick.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty())
        {
            return;
        }

        final Iterator<PendingVerification> iterator = PENDING.iterator();
        while (iterator.hasNext())
        {
            final PendingVerification pending = iterator.next();
            // Entries whose world is null stay queued and are tried again on every tick.
            if (pending.colony().getWorld() == null || pending.colony().getWorld().m_46467_() < pending.verifyAtTick())
            {
                continue;
            }

            iterator.remove();
            // Both checks must hold: the token must be in the module's recipe list, and
            // RemoteTeachingService.moduleAlreadyKnowsStorage must accept the storage.
            if (pending.module().getRecipes().contains(pending.token())
                && RemoteTeachingService.moduleAlreadyKnowsStorage(pending.module(), pending.storage()))
            {
                continue;
            }

            AutoRecipesMod.LOGGER.error("[auto_recipes/remote] Terminal-taught recipe was removed after synchronization colony={} building={} module={} token={}",
                pending.colony().getID(),
                pending.building().getID(),
                pending.module().getProducer().getRuntimeID(),
                pending.token());

            // Recipients are the players copied at schedule time, and each gets the same
            // translatable message.
            for (final ServerPlayer player : pending.recipients())
            {
                player.m_5661_(
                    Component.m_237115_("message.auto_recipes.normal_recipe_failed"),
                    false);
            }
        }
    }

    private record PendingVerification(
        long verifyAtTick,
        IColony colony,
        IBuilding building,
        AbstractCraftingBuildingModule module,
        IToken<?> token,
        RecipeStorage storage,
        List<ServerPlayer> recipients
    )
    {
    }
}
