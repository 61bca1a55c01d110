/*
 * Lets a player reopen a hut whose colony is known on the client but which has no building view at
 * its position. On a main-hand right-click on the client, the handler checks the block entity's
 * colony id and the colony view. It then opens the reactivation window and cancels the click. The
 * handler runs at highest priority, so the normal block interaction never happens.
 */
package com.minecolonies.autorecipes.recovery;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class OrphanHutRecoveryEvents
{
    private OrphanHutRecoveryEvents()
    {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(final PlayerInteractEvent.RightClickBlock event)
    {
        final Level world = event.getLevel();
        // Off-hand clicks are skipped so that one click opens the window at most once, and events
        // another handler already cancelled are left alone.
        if (!world.f_46443_ || event.isCanceled() || event.getHand() == InteractionHand.OFF_HAND)
        {
            return;
        }

        final BlockPos pos = event.getPos();
        final IColonyManager colonyManager = IColonyManager.getInstance();
        // A building view at this position means the hut is still live, so only huts without one
        // go on.
        if (colonyManager.getBuildingView(world.m_46472_(), pos) != null)
        {
            return;
        }

        final BlockEntity blockEntity = world.m_7702_(pos);
        // A colony id of zero or below is treated as the hut having no colony to reactivate into.
        if (!(blockEntity instanceof final TileEntityColonyBuilding hut) || hut.getColonyId() <= 0)
        {
            return;
        }

        // Only offer reactivation when the hut's colony is known on the client.
        if (colonyManager.getColonyView(hut.getColonyId(), world.m_46472_()) == null)
        {
            return;
        }

        colonyManager.openReactivationWindow(pos);
        // The SUCCESS result together with cancelling tells the game the click was handled, so the
        // block's own use action does not run.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
}
