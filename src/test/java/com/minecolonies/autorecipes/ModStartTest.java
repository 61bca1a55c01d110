/*
 * Starts the mod in a test host and checks what startup registers. It covers the main channel's
 * messages and their order, the three config files and their types, handlers on the Forge event
 * bus, two key mappings, and the queue overlay with its HUD label, which a J key press hides.
 */
package com.minecolonies.autorecipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.StandInHost;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ModStartTest {
    @Test
    void modStartsInTheHostWithItsChannelConfigsAndHandlers() {
        StandInHost host = StandInHost.start(AutoRecipesMod.class);

        SimpleChannel channel = NetworkRegistry.channel(new ResourceLocation(AutoRecipesMod.MOD_ID, "main"));
        // Compared in order because a message's registration position is its packet id. The last
        // of these twenty, at index 19, must have id 19.
        assertEquals(List.of("OpenRemoteTeachingMessage", "AuthorizedOpenDoTeachingMessage", "RequestTerminalDataMessage",
                "TerminalBuildingsMessage", "TerminalQueueStatusMessage", "CancelTerminalDataMessage", "OpenRemoteBuildingMessage",
                "AuthorizedOpenRemoteBuildingMessage", "RequestNormalRecipesMessage", "NormalRecipeCandidatesMessage",
                "LearnNormalRecipesMessage", "LearnDoRecipesMessage", "RequestDoRecipesMessage", "DoRecipeCandidatesMessage",
                "LearnDoRecipeCandidatesMessage", "RequestRecipeDetailsMessage", "RecipeDetailsMessage", "ManageRecipeDetailMessage",
                "DismissTerminalRequestMessage", "DismissTerminalOutputsMessage"),
            channel.registrations().stream().map(r -> r.type().getSimpleName()).toList());
        assertEquals(19, channel.registrations().get(19).id());
        // Index 3 is TerminalBuildingsMessage, which must be sent only from server to client.
        assertEquals(NetworkDirection.PLAY_TO_CLIENT, channel.registrations().get(3).direction().orElseThrow());

        List<ModConfig> configs = ModLoadingContext.get().configs;
        assertEquals(List.of("auto_recipes-common.toml", "auto_recipes_optimizer.toml", "auto_recipes-client.toml"),
            configs.stream().map(ModConfig::fileName).toList());
        assertEquals(List.of(ModConfig.Type.COMMON, ModConfig.Type.COMMON, ModConfig.Type.CLIENT), configs.stream().map(ModConfig::type).toList());

        List<String> handlers = MinecraftForge.EVENT_BUS.handlers().stream()
            .map(m -> m.getDeclaringClass().getSimpleName() + "." + m.getName()).toList();
        // containsAll lets other handlers sit on the bus as well. The full handler list is printed
        // if the check fails.
        assertTrue(handlers.containsAll(List.of("BridgeRegistrationCoordinator.onServerTick", "OrphanHutRecoveryEvents.onRightClickBlock",
            "ResidenceCapacityEvents.onBlockPlaced", "RecipePersistenceVerifier.onServerTick", "Events.onServerTick",
            "ForgeBusEvents.clientTick")), handlers.toString());
        assertTrue(Arrays.stream(Minecraft.m_91087_().f_91066_.f_92059_).map(KeyMapping::m_90860_).toList()
            .containsAll(List.of("key.auto_recipes.remote_terminal", "key.auto_recipes.remote_terminal_toggle_icon")));
        assertEquals(new ResourceLocation("auto_recipes", "remote_teaching_queue"), host.gui.overlays.get(0).id());
        // Before any key press the HUD shows the terminal label. The first J press removes it. The
        // second press toggles it again and is not checked.
        assertTrue(host.renderHud().text().contains("Recipe terminal [N]"));
        host.pressKey(GLFW.GLFW_KEY_J);
        assertEquals("", host.renderHud().text());
        host.pressKey(GLFW.GLFW_KEY_J);
    }
}
