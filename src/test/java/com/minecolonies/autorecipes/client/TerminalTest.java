/*
 * Tests the remote recipe terminal screen and its client state, all through the simulated host at
 * a 960 x 540 GUI. Each test clears pinned huts and the equipment filter first. It then builds
 * huts and, where needed, a torch request that the sawmill at x 10 can fill. The tests check
 * listing after a server tick, the HUD notice, colony permission filtering, and pinning stored in
 * client config. They also cover search over Chinese names by pinyin, hit areas and scrolling in a
 * short window, queueing of overlapping requests, cancelling on close and clearing on disconnect,
 * and a one-time key conflict report.
 */
package com.minecolonies.autorecipes.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.AutoRecipesClientConfig;
import com.minecolonies.autorecipes.network.RequestTerminalDataMessage;
import com.minecolonies.autorecipes.TestWorld;
import com.minecolonies.autorecipes.network.TerminalBuildingEntry;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class TerminalTest {
    // The GUI is 960 x 540: the panel is 540 x 330 at (210, 105), rows start at (228, 229), 39 apart.
    private static final int ROW_X = 248;
    private static final int ROW_Y = 240;

    private final TestWorld world = new TestWorld();
    private final Minecraft minecraft = Minecraft.m_91087_();

    @BeforeEach
    void resetClientConfig() {
        AutoRecipesClientConfig.setPinnedBuildingKeys(List.of());
        AutoRecipesClientConfig.VANILLA_EQUIPMENT_ONLY.set(false);
    }

    private void torchRequest() {
        world.recipe("minecraft:torch", 4, "minecraft:coal", "minecraft:stick");
        world.workshop("sawmill", 10);
        world.hut("citizen", 20, 1).createRequest(new Stack(TestWorld.stack("minecraft:torch", 1), 8, 1));
    }

    /**
     * Returns the first listed entry whose building name matches, and fails the test if there is
     * none.
     */
    private TerminalBuildingEntry entry(String type) {
        return RemoteTerminalClient.entries().stream()
            .filter(e -> e.buildingName().equals(type)).findFirst().orElseThrow();
    }

    private void openTerminal() {
        world.host.pressKey(GLFW.GLFW_KEY_N);
        world.scan();
    }

    @Test
    void pressingNListsTheHutWithItsRequestCountOnceTheServerTicked() {
        torchRequest();
        world.host.pressKey(GLFW.GLFW_KEY_N);
        // One tick is enough to show the screen. The entries only arrive after the scan, and while
        // they are missing the screen is loading.
        world.host.tick();
        assertInstanceOf(RemoteTerminalScreen.class, minecraft.f_91080_);
        world.scan();

        assertFalse(RemoteTerminalClient.isLoading());
        // The sawmill has one normal-recipe request, the torch, and no others.
        assertEquals(1, entry("sawmill").normalRecipeRequestCount());
        assertEquals(1, entry("sawmill").totalRequestCount());
        String shown = world.host.renderScreen(0, 0).text();
        assertTrue(shown.contains("sawmill"), shown);
        assertTrue(shown.contains("Normal"), shown);
        assertTrue(shown.contains("Testville #1 (owner)"), shown);
    }

    @Test
    void hudPanelShowsTeachableRecipesAndAClickOnItOpensTheTerminal() {
        torchRequest();
        openTerminal();
        world.host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(minecraft.f_91080_);
        assertTrue(world.host.renderHud().text().contains("Teachable recipes available"));

        // With the terminal closed, the HUD panel at (780, 250) reopens it.
        world.host.click(780, 250, 0);
        assertInstanceOf(RemoteTerminalScreen.class, minecraft.f_91080_);
    }

    @Test
    void aPlayerWithoutManageHutsSeesNoColony() {
        torchRequest();
        // The player is only granted hut access in this second colony, which is not enough to have
        // its huts listed.
        Colony other = new Colony(2, "Elsewhere", world.host.overworld(), new BlockPos(500, 64, 0));
        other.setOwner(new ServerPlayer(world.host.overworld()));
        other.addMember(world.host.player(), Action.ACCESS_HUTS);
        other.addBuilding(new AbstractBuilding(other, new BlockPos(510, 64, 0), new BuildingEntry("com.minecolonies.building.mine"), 1));
        ColonyManager.INSTANCE.addColony(other);
        openTerminal();
        assertTrue(RemoteTerminalClient.entries().stream().allMatch(e -> e.colonyId() == 1));

        // Once only that colony is left, a refresh lists nothing and the empty message is shown.
        ColonyManager.INSTANCE.reset();
        ColonyManager.INSTANCE.addColony(other);
        world.host.pressKey(GLFW.GLFW_KEY_R);
        world.scan();
        assertTrue(RemoteTerminalClient.entries().isEmpty());
        assertTrue(world.host.renderScreen(0, 0).text().contains("No huts with recipe requests"));
    }

    @Test
    void pinnedRowsComeFirstAndAreKeptInTheClientConfig() {
        torchRequest();
        openTerminal();
        // The sawmill lists before the citizen hut before any pin.
        assertTrue(world.host.renderScreen(0, 0).text().indexOf("sawmill") < world.host.renderScreen(0, 0).text().indexOf("citizen"));

        // A right click, button 1, on the second row opens a menu. The left click 5 px further in
        // picks Pin.
        world.host.click(ROW_X, ROW_Y + 39, 1);
        assertTrue(world.host.renderScreen(0, 0).text().contains("Pin"));
        world.host.click(ROW_X + 5, ROW_Y + 44, 0);

        // The stored key joins the dimension, the colony id and the citizen hut's position at x
        // 20.
        assertEquals(List.of("minecraft:overworld|1|" + new BlockPos(20, 64, 0).m_121878_()), AutoRecipesClientConfig.PINNED_BUILDINGS.get());
        String shown = world.host.renderScreen(0, 0).text();
        assertTrue(shown.indexOf("citizen") < shown.indexOf("sawmill"), shown);
    }

    @Test
    void searchMatchesPlainTextPinyinWithOrWithoutSpacesAndInitials() {
        world.hut("锯木厂", 10, 1);
        world.hut("渔夫小屋", 20, 1);
        openTerminal();
        for (String query : new String[] {"锯木", "jumuchang", "ju mu", "jmc"}) {
            // Each pass clicks the search box, types the query, checks that only the first hut
            // matches, and then erases the query with one backspace per character.
            world.host.click(300, 200, 0);
            world.host.type(query);
            String shown = world.host.renderScreen(0, 0).text();
            assertTrue(shown.contains("锯木厂") && !shown.contains("渔夫小屋"), query + ": " + shown);
            for (int i = 0; i < query.length(); i++) {
                world.host.pressKey(GLFW.GLFW_KEY_BACKSPACE);
            }
        }
    }

    @Test
    void inAShortWindowTheWheelReachesTheLastHutAndTheStripBelowTheRowsOpensNothing() {
        for (int i = 1; i <= 4; i++) {
            world.hut("hut" + i, 10 * i, 1);
        }
        openTerminal();
        // 337 px high: the panel is 285 px at y 26, so two rows are drawn from y 150 and the list ends at 263.
        minecraft.f_91080_.m_6575_(minecraft, 960, 337);
        // Rows start at y 150, 39 apart, so the second row ends at 228. A click at 250 sits in the
        // empty strip before 263, and the terminal stays open.
        world.host.click(ROW_X, 250, 0);
        assertInstanceOf(RemoteTerminalScreen.class, minecraft.f_91080_);
        for (int i = 0; i < 3; i++) {
            // Three wheel steps of -1, with a frame drawn after each, must scroll far enough to
            // show the fourth hut.
            minecraft.f_91080_.m_6050_(ROW_X, 160, -1);
            world.host.frame();
        }
        assertTrue(world.host.frame().text().contains("hut4"), world.host.frame().text());
    }

    @Test
    void aRequestWhileOneIsPendingGetsTheQueueStatus() {
        torchRequest();
        // Colonies 2 and 3 each add a hut owned by the player, so a scan covers three colonies.
        for (int id = 2; id <= 3; id++) {
            Colony colony = new Colony(id, "Colony" + id, world.host.overworld(), new BlockPos(1000 * id, 64, 0));
            colony.setOwner(world.host.player());
            colony.addBuilding(new AbstractBuilding(colony, new BlockPos(1000 * id, 64, 0), new BuildingEntry("mine"), 1));
            ColonyManager.INSTANCE.addColony(colony);
        }
        world.host.pressKey(GLFW.GLFW_KEY_N);
        world.host.tick();
        // A second data request sent while the first scan is pending must get the queue status
        // rather than start another scan.
        AutoRecipeNetwork.sendToServer(new RequestTerminalDataMessage(false, false));
        world.host.flush();
        assertTrue(RemoteTerminalClient.loadingMessage().contains("队列"), RemoteTerminalClient.loadingMessage());
        world.scan();
        assertFalse(RemoteTerminalClient.loadingMessage().contains("队列"));
        // Once the scan finishes, the queue status is gone and all three colonies are listed.
        assertEquals(3, RemoteTerminalClient.entries().stream().map(TerminalBuildingEntry::colonyId).distinct().count());
    }

    @Test
    void closingTheTerminalCancelsTheServersComputation() {
        torchRequest();
        world.host.pressKey(GLFW.GLFW_KEY_N);
        world.host.tick();
        // Escape comes before the scan ends, so only the overview is delivered and no
        // normal-recipe count is filled in.
        world.host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        world.scan();
        assertEquals(0, entry("sawmill").normalRecipeRequestCount(), "only the overview arrived");

        // Disconnecting clears the client's cached entries.
        world.host.disconnect();
        assertTrue(RemoteTerminalClient.entries().isEmpty());
    }

    @Test
    void keyConflictsAreListedOncePerConnection() {
        KeyMapping other = new KeyMapping("key.other_mod", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, "key.categories.misc");
        // A second mapping on N is appended to the options' key array. The finally block puts the
        // original array back so later tests see no conflict.
        KeyMapping[] saved = minecraft.f_91066_.f_92059_;
        minecraft.f_91066_.f_92059_ = java.util.Arrays.copyOf(saved, saved.length + 1);
        minecraft.f_91066_.f_92059_[saved.length] = other;
        try {
            // After two ticks exactly one conflict line must exist, which shows the report is not
            // repeated on each tick.
            world.host.tick(2);
            assertEquals(List.of("Auto Recipes key conflicts: Open remote recipe terminal -> key.other_mod"),
                minecraft.f_91074_.messages.stream().map(m -> m.getString()).toList());
        } finally {
            minecraft.f_91066_.f_92059_ = saved;
        }
    }
}
