/*
 * Opens the DO crafting window for a colony building when an AuthorizedOpenDoTeachingMessage
 * arrives on the client, after a chain of client-state checks. openDoTeachingWindow runs those
 * checks in a fixed order and stops at the first failure: the f_91080_ screen, the world's
 * dimension, the synced building view, then the module type. Each failure goes through
 * sendClientStatus as a translatable yellow chat line, or as a log line when there is no local
 * player.
 */
package com.minecolonies.autorecipes.client;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.modules.IBuildingModuleView;
import com.minecolonies.api.colony.buildings.views.IBuildingView;
import com.minecolonies.autorecipes.AutoRecipesMod;
import com.minecolonies.autorecipes.network.AuthorizedOpenDoTeachingMessage;
import com.minecolonies.core.client.gui.modules.building.DOCraftingWindow;
import com.minecolonies.core.colony.buildings.moduleviews.DOCraftingModuleView;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class RemoteTeachingClient
{
    private RemoteTeachingClient()
    {
    }

    public static void openDoTeachingWindow(final AuthorizedOpenDoTeachingMessage message)
    {
        final Minecraft minecraft = Minecraft.m_91087_();
        // This mod's own screens are closed so the DO window can take their place, while any other
        // open screen aborts the request rather than being replaced.
        if (minecraft.f_91080_ instanceof RemoteTerminalScreen || minecraft.f_91080_ instanceof NormalRecipeSelectionScreen)
        {
            minecraft.m_91152_(null);
        }
        else if (minecraft.f_91080_ != null)
        {
            sendClientStatus(Component.m_237115_("message.auto_recipes.remote_teach.screen_busy"));
            return;
        }

        // A null f_91073_ counts as a wrong dimension, so a message that arrives before a world is
        // loaded is reported rather than acted on.
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().m_135782_().equals(message.dimension()))
        {
            sendClientStatus(Component.m_237115_("message.auto_recipes.remote_teach.wrong_dimension"));
            return;
        }

        // The building lookup is keyed by a level ResourceKey built from the same location that
        // was just matched against the current world.
        final ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, message.dimension());
        final IBuildingView buildingView = IColonyManager.getInstance().getBuildingView(dimensionKey, message.buildingPos());
        // A null view means the colony data for this position has not reached the client, so there
        // is nothing to open.
        if (buildingView == null)
        {
            sendClientStatus(Component.m_237115_("message.auto_recipes.remote_teach.hut_not_synced"));
            return;
        }

        final IBuildingModuleView moduleView = buildingView.getModuleView(message.moduleId());
        // Any other module type, including null for an unknown moduleId, is reported as having no
        // DO window.
        if (moduleView instanceof DOCraftingModuleView doCraftingModuleView)
        {
            new DOCraftingWindow(doCraftingModuleView).open();
        }
        else
        {
            sendClientStatus(Component.m_237115_("message.auto_recipes.remote_teach.no_do_window"));
        }
    }

    /**
     * Styles a derived component yellow before sending it to f_91074_. Without a player, the plain
     * text is logged instead so the status is not lost.
     */
    private static void sendClientStatus(final Component message)
    {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null)
        {
            player.m_5661_(message.m_6881_().m_130940_(ChatFormatting.YELLOW), false);
        }
        else
        {
            AutoRecipesMod.LOGGER.info("[auto_recipes/remote] {}", message.getString());
        }
    }
}
