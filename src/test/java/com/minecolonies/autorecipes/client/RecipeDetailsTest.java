/*
 * Tests the recipe details screen reached from the terminal, and the server messages behind it.
 * Setup gives the sawmill at x 10 two recipes: a torch recipe with no recipe id, which counts as
 * taught, and a ladder recipe with a recipe id, which counts as sourced. It then opens and scans
 * the terminal. Tests drive clicks and typing against the fixed layout. They then check the
 * module's recipe list, its disabled state and the replies sent to the player in chat, including
 * refusals for sourced, stale, unauthorised or missing targets.
 */
package com.minecolonies.autorecipes.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.AutoRecipesClientConfig;
import com.minecolonies.autorecipes.TestWorld;
import com.minecolonies.autorecipes.network.ManageRecipeDetailMessage;
import com.minecolonies.core.client.gui.WindowHut;
import com.minecolonies.core.colony.buildings.modules.CraftingWorkerBuildingModule;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class RecipeDetailsTest {
    // The details screen is 820 x 380 at (70, 80); the normal column's first row: Disable at (372, 182), Delete at (418, 182).
    private final TestWorld world = new TestWorld();
    private CraftingWorkerBuildingModule sawmill;

    @BeforeEach
    void sawmillWithATaughtAndASourcedRecipe() {
        AutoRecipesClientConfig.setPinnedBuildingKeys(List.of());
        sawmill = world.workshop("sawmill", 10);
        // Built without a recipe id, so this torch recipe is the one the screen lets the player
        // delete.
        sawmill.addRecipe(IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(RecipeStorage.builder()
            .withInputs(List.of(new ItemStorage(TestWorld.stack("minecraft:coal", 1)), new ItemStorage(TestWorld.stack("minecraft:stick", 1))))
            .withPrimaryOutput(TestWorld.stack("minecraft:torch", 4)).build()));
        // The recipe id marks the ladder as coming from a recipe source, which blocks deletion.
        sawmill.addRecipe(IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(RecipeStorage.builder()
            .withRecipeId(new ResourceLocation("minecraft:ladder"))
            .withInputs(List.of(new ItemStorage(TestWorld.stack("minecraft:stick", 7))))
            .withPrimaryOutput(TestWorld.stack("minecraft:ladder", 3)).build()));
        world.host.pressKey(GLFW.GLFW_KEY_N);
        world.scan();
    }

    private String chat() {
        return world.host.player().messages.stream().map(m -> m.getString()).toList().toString();
    }

    @Test
    void detailsListTheHutsRecipesAndToggleAndDeleteChangeTheModule() {
        // The click at (490, 240) hits the first terminal row's details button.
        world.host.click(490, 240, 0);
        assertInstanceOf(RecipeDetailsScreen.class, world.host.client().f_91080_);
        String shown = world.host.frame().text();
        assertTrue(shown.contains("item.minecraft.torch") && shown.contains("item.minecraft.ladder"), shown);
        // Splitting on the Delete label and subtracting one counts its occurrences; exactly one
        // row may show it.
        assertEquals(1, shown.split("\nDel\n", -1).length - 1, "only the recipe without a source can be deleted");

        // Each click lands 8 px right and 8 px down from the first row's Disable and Delete
        // buttons.
        world.host.click(380, 190, 0);
        assertTrue(sawmill.isDisabled(sawmill.getRecipes().get(0)));
        assertTrue(world.host.frame().text().contains("[Disabled] item"));
        world.host.click(425, 190, 0);
        assertEquals(1, sawmill.getRecipes().size());
        // Each change is confirmed in chat, in the order it was made.
        assertEquals("[Recipe toggled., Recipe deleted.]", chat());
        assertFalse(world.host.frame().text().contains("item.minecraft.torch"));

        // The click focuses the search box. Typing then filters rows by name, so adding x after
        // ladder leaves nothing matching.
        world.host.click(100, 140, 0);
        world.host.type("ladder");
        assertTrue(world.host.frame().text().contains("item.minecraft.ladder"));
        world.host.type("x");
        assertFalse(world.host.frame().text().contains("item.minecraft.ladder"));

        // Escape returns to the terminal, not to the game.
        world.host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(RemoteTerminalScreen.class, world.host.client().f_91080_);
    }

    @Test
    void inAShortWindowTheStripBelowTheLastDrawnRowTogglesNothing() {
        // A third recipe makes the list longer than a short window can show.
        sawmill.addRecipe(IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(RecipeStorage.builder()
            .withInputs(List.of(new ItemStorage(TestWorld.stack("minecraft:oak_planks", 3))))
            .withPrimaryOutput(TestWorld.stack("minecraft:bowl", 4)).build()));
        world.host.click(490, 240, 0);
        // 302 px high: the panel is 260 px at y 21, so two rows are drawn from y 117 and the list ends at 247.
        world.host.client().f_91080_.m_6575_(world.host.client(), 960, 302);
        // The click at y 240 is below the last row drawn but above the list's end at 247. Because
        // no row is there, nothing is toggled and no chat line is sent.
        world.host.click(380, 240, 0);
        assertEquals("[]", chat());
    }

    @Test
    void sourcedStaleAndUnauthorisedChangesAreRefused() {
        // The messages address the recipe by dimension, colony id, hut position, module runtime
        // id, list index and key.
        BlockPos pos = sawmill.getBuilding().getID();
        int module = sawmill.getProducer().getRuntimeID();
        ResourceLocation overworld = new ResourceLocation("minecraft:overworld");
        // Key of the sourced ladder recipe at index 1, as the server matches it against the list.
        String ladder = "minecraft:ladder#0#null<-minecraft:stick#0#nullx7";
        AutoRecipeNetwork.sendToServer(new ManageRecipeDetailMessage(overworld, 1, pos, module, 1, ladder, ManageRecipeDetailMessage.Operation.DELETE));
        // Index 0 now holds the torch, so the key "gone" does not match. The server refreshes
        // instead of toggling.
        AutoRecipeNetwork.sendToServer(new ManageRecipeDetailMessage(overworld, 1, pos, module, 0, "gone", ManageRecipeDetailMessage.Operation.TOGGLE));
        world.host.flush();
        assertEquals("[This recipe comes from a recipe source and cannot be deleted., The recipe list changed; it has been refreshed.]", chat());

        // A stranger becomes the owner and the test player keeps only hut access. That is not
        // enough to manage huts, so the toggle is refused.
        world.colony.addMember(new ServerPlayer(world.host.overworld()));
        world.colony.setOwner(new ServerPlayer(world.host.overworld()));
        world.colony.addMember(world.host.player(), Action.ACCESS_HUTS);
        AutoRecipeNetwork.sendToServer(new ManageRecipeDetailMessage(overworld, 1, pos, module, 1, ladder, ManageRecipeDetailMessage.Operation.TOGGLE));
        world.host.flush();
        assertTrue(chat().contains("You may not manage this colony's huts."), chat());
        assertEquals(2, sawmill.getRecipes().size());
        // The ladder is still enabled, which shows the refused toggle changed nothing.
        assertFalse(sawmill.isDisabled(sawmill.getRecipes().get(1)));
    }

    @Test
    void aRowOpensTheHutsOwnWindowAndClosingItReturnsToTheTerminal() {
        // The click at (300, 260) lands on the first row's body rather than a button, so it opens
        // the hut's own window for the sawmill at x 10.
        world.host.click(300, 260, 0);
        assertInstanceOf(WindowHut.class, world.host.client().f_91080_);
        assertEquals(new BlockPos(10, 64, 0), ((WindowHut) world.host.client().f_91080_).getView().getID());
        // A tick on each side of Escape lets the window open and close before the terminal is
        // checked.
        world.host.tick();
        world.host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        world.host.tick();
        assertInstanceOf(RemoteTerminalScreen.class, world.host.client().f_91080_);
    }

    @Test
    void openingAMissingHutOrColonyIsRefused() {
        // No hut stands at x 99, so that message gets the hut error. Colony id 7 does not exist,
        // so that one gets the colony error. Replies come in send order.
        AutoRecipeNetwork.sendToServer(new com.minecolonies.autorecipes.network.OpenRemoteBuildingMessage(
            new ResourceLocation("minecraft:overworld"), 1, new BlockPos(99, 64, 0)));
        AutoRecipeNetwork.sendToServer(new com.minecolonies.autorecipes.network.OpenRemoteBuildingMessage(
            new ResourceLocation("minecraft:overworld"), 7, new BlockPos(10, 64, 0)));
        world.host.flush();
        assertEquals("[That hut could not be found., That colony could not be found.]", chat());
        world.colony.setOwner(new ServerPlayer(world.host.overworld()));
        world.colony.addMember(world.host.player(), Action.ACCESS_HUTS);
        // With a stranger as owner, even the real hut is refused, and the terminal stays open.
        AutoRecipeNetwork.sendToServer(new com.minecolonies.autorecipes.network.OpenRemoteBuildingMessage(
            new ResourceLocation("minecraft:overworld"), 1, new BlockPos(10, 64, 0)));
        world.host.flush();
        assertTrue(chat().endsWith("You may not manage this colony's huts.]"), chat());
        assertInstanceOf(RemoteTerminalScreen.class, world.host.client().f_91080_);
    }
}
