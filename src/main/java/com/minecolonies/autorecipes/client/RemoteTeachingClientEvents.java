/*
 * Binds two client keys (defaults N and J) and a HUD overlay, and routes tick, key, mouse and
 * logout events to RemoteTerminalClient. ModBusEvents only registers the key mappings and the
 * overlay. ForgeBusEvents handles runtime input: TERMINAL presses are consumed once per tick,
 * while TOGGLE_TERMINAL_ICON acts on the raw key event, and its queued presses are only discarded
 * in the tick. Both paths ignore input while a screen is open or either combat mapping is held.
 * The shared conflictNoticeChecked flag limits the key-conflict chat notice to one per login, and
 * logout clears it.
 */
package com.minecolonies.autorecipes.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

public final class RemoteTeachingClientEvents
{
    /**
     * Set once the conflict check has actually run, and cleared in playerLoggedOut, so each new
     * login checks the bindings again.
     */
    private static boolean conflictNoticeChecked;

    /**
     * Each queued press of this mapping opens the terminal from clientTick.
     */
    private static final KeyMapping TERMINAL = new KeyMapping(
        "key.auto_recipes.remote_terminal",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_N,
        "key.categories.auto_recipes"
    );

    /**
     * Acts in keyPressed rather than through the tick queue, so it reacts to the key event itself.
     */
    private static final KeyMapping TOGGLE_TERMINAL_ICON = new KeyMapping(
        "key.auto_recipes.remote_terminal_toggle_icon",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_J,
        "key.categories.auto_recipes"
    );

    private RemoteTeachingClientEvents()
    {
    }

    /**
     * Lets other UI text show whatever key the player has currently bound, rather than the
     * default.
     */
    public static Component terminalKeyName()
    {
        return TERMINAL.m_90863_();
    }

    public static Component toggleTerminalIconKeyName()
    {
        return TOGGLE_TERMINAL_ICON.m_90863_();
    }

    @Mod.EventBusSubscriber(modid = "auto_recipes", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents
    {
        private ModBusEvents()
        {
        }

        @SubscribeEvent
        public static void registerKeys(final RegisterKeyMappingsEvent event)
        {
            event.register(TERMINAL);
            event.register(TOGGLE_TERMINAL_ICON);
        }

        @SubscribeEvent
        public static void registerOverlay(final RegisterGuiOverlaysEvent event)
        {
            // Drawn above the hotbar layer. The lambda forwards only the graphics context, so
            // RemoteTerminalClient.renderIcon decides the placement on its own.
            event.registerAbove(
                VanillaGuiOverlay.HOTBAR.id(),
                "remote_teaching_queue",
                (ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) -> RemoteTerminalClient.renderIcon(graphics)
            );
        }
    }

    @Mod.EventBusSubscriber(modid = "auto_recipes", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeBusEvents
    {
        private ForgeBusEvents()
        {
        }

        @SubscribeEvent
        public static void clientTick(final TickEvent.ClientTickEvent event)
        {
            // Ticks fire in both phases, and filtering to END runs this body once per tick.
            if (event.phase != TickEvent.Phase.END)
            {
                return;
            }

            // Runs before the screen and combat gates, so terminal state keeps advancing while a
            // screen is open.
            RemoteTerminalClient.tick();
            final Minecraft minecraft = Minecraft.m_91087_();
            notifyKeyConflictsOnce(minecraft);
            // Queued presses are drained rather than left pending. Otherwise presses made while a
            // screen was open would fire all at once after it closes.
            if (minecraft.f_91080_ != null)
            {
                drainGlobalKeys();
                return;
            }

            if (isCombatInputActive(minecraft))
            {
                drainGlobalKeys();
                return;
            }

            // Each queued press calls openTerminal once, so two presses inside one tick call it
            // twice.
            while (TERMINAL.m_90859_())
            {
                RemoteTerminalClient.openTerminal();
            }

            // Only empties the queue. Without this loop, presses counted here would pile up,
            // because the toggle itself happens in keyPressed.
            while (TOGGLE_TERMINAL_ICON.m_90859_())
            {
                // Toggling is handled in keyPressed; only discard queued presses here.
            }
        }

        @SubscribeEvent
        public static void playerLoggedOut(final ClientPlayerNetworkEvent.LoggingOut event)
        {
            RemoteTerminalClient.resetConnectionState();
            conflictNoticeChecked = false;
        }

        @SubscribeEvent
        public static void keyPressed(final InputEvent.Key event)
        {
            // Repeat and release actions are ignored, so holding the key toggles the HUD only
            // once.
            if (event.getAction() != GLFW.GLFW_PRESS)
            {
                return;
            }

            final Minecraft minecraft = Minecraft.m_91087_();
            // Uses the same screen and combat gates as clientTick, and also needs a player and a
            // world so the toggle never fires on a menu.
            if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null || isCombatInputActive(minecraft))
            {
                return;
            }

            // Rebuilds the key from the key code and scan code so isActiveAndMatches can compare
            // it with the player's current binding, including bindings made by scan code.
            final InputConstants.Key pressed = InputConstants.m_84827_(event.getKey(), event.getScanCode());
            if (TOGGLE_TERMINAL_ICON.isActiveAndMatches(pressed))
            {
                RemoteTerminalClient.toggleHudVisibility();
            }
        }

        @SubscribeEvent
        public static void mouseClicked(final InputEvent.MouseButton.Pre event)
        {
            if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT || event.getAction() != GLFW.GLFW_PRESS)
            {
                return;
            }

            final Minecraft minecraft = Minecraft.m_91087_();
            // When m_91600_ reports true, the click passes through untouched and the icon is not
            // tested.
            if (minecraft.f_91067_.m_91600_())
            {
                return;
            }

            // Converts the raw cursor position to scaled coordinates using the ratio of m_85445_
            // to m_85443_. For example, x 960 with 480 and 1920 gives 960 × 480 / 1920 = 240. The
            // y value uses its own pair of values.
            final double scaledX = minecraft.f_91067_.m_91589_() * minecraft.m_91268_().m_85445_() / minecraft.m_91268_().m_85443_();
            final double scaledY = minecraft.f_91067_.m_91594_() * minecraft.m_91268_().m_85446_() / minecraft.m_91268_().m_85444_();
            if (RemoteTerminalClient.clickIcon(scaledX, scaledY))
            {
                // Cancelling stops a click that hit the icon from also reaching the game or other
                // handlers.
                event.setCanceled(true);
            }
        }

        private static boolean isCombatInputActive(final Minecraft minecraft)
        {
            // True while either of the two option mappings f_92096_ or f_92095_ is held down.
            return minecraft.f_91066_.f_92096_.m_90857_() || minecraft.f_91066_.f_92095_.m_90857_();
        }

        private static void notifyKeyConflictsOnce(final Minecraft minecraft)
        {
            // The flag is set only after every object needed for the check exists, so an early
            // tick before login does not use up the single check.
            if (conflictNoticeChecked || minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_ == null || minecraft.f_91066_.f_92059_ == null)
            {
                return;
            }

            conflictNoticeChecked = true;
            final List<String> conflicts = new ArrayList<>();
            addConflicts(conflicts, TERMINAL, minecraft.f_91066_.f_92059_);
            addConflicts(conflicts, TOGGLE_TERMINAL_ICON, minecraft.f_91066_.f_92059_);

            if (conflicts.isEmpty())
            {
                return;
            }

            minecraft.f_91074_.m_5661_(Component.m_237110_("message.auto_recipes.key_conflict", String.join("; ", conflicts)), false);
        }

        /**
         * Skips null entries, the mapping itself, and any mapping m_90850_ does not flag. The rest
         * are added as one line, for example "Own -> A, B". Nothing is added when there are no
         * matches.
         */
        private static void addConflicts(final List<String> conflicts, final KeyMapping ownMapping, final KeyMapping[] mappings)
        {
            final List<String> matching = new ArrayList<>();
            for (final KeyMapping mapping : mappings)
            {
                if (mapping == null || mapping == ownMapping || !ownMapping.m_90850_(mapping))
                {
                    continue;
                }

                matching.add(Component.m_237115_(mapping.m_90860_()).getString());
            }

            if (!matching.isEmpty())
            {
                conflicts.add(Component.m_237115_(ownMapping.m_90860_()).getString() + " -> " + String.join(", ", matching));
            }
        }

        /**
         * Calls m_90859_ until it returns false, which empties each mapping's pending presses
         * without acting on them.
         */
        private static void drainGlobalKeys()
        {
            while (TERMINAL.m_90859_())
            {
                // Discard presses while a screen is open or combat input is held.
            }

            while (TOGGLE_TERMINAL_ICON.m_90859_())
            {
                // Discard presses while a screen is open or combat input is held.
            }
        }
    }
}
