/*
 * Tests the normal-recipe teaching flow end to end through the simulated client host. Each test
 * opens the terminal with N, waits for the scan, and clicks a row's normal-recipe button. It then
 * reads the selection screen's private candidate list by reflection. Setup builds a sawmill at x
 * 10 that can craft torches and a citizen hut at x 20 that requests eight of them. It also clears
 * pinned huts and turns the vanilla equipment filter off, so config left by earlier tests cannot
 * change which rows appear or in what order. The tests cover learning, hut choice, hit areas,
 * policy, dismissal, filtering, variants, refusals and the delayed loss report.
 */
package com.minecolonies.autorecipes.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.AutoRecipesClientConfig;
import com.minecolonies.autorecipes.NormalRecipePolicy;
import com.minecolonies.autorecipes.TestWorld;
import com.minecolonies.autorecipes.network.DismissedRecipeData;
import com.minecolonies.autorecipes.network.LearnNormalRecipesMessage;
import com.minecolonies.autorecipes.network.NormalRecipeCandidate;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.CraftingWorkerBuildingModule;

import com.minecolonies.autorecipes.RemoteTeachingService;
import com.minecolonies.core.colony.crafting.RecipeAnalyzer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class NormalTeachingTest {
    // The normal screen is 600 x 330 at (180, 105): rows start at (198, 173), 36 apart; Confirm sits at (650, 405).
    private static final int ROW_X = 208;
    /**
     * Adding 36 reaches the same point in the second row, as the dismissal test does.
     */
    private static final int ROW_Y = 183;

    private final TestWorld world = new TestWorld();
    /**
     * Kept so tests can read what the sawmill module learned without looking it up again.
     */
    private CraftingWorkerBuildingModule sawmill;

    @BeforeEach
    void torchRequestedAndSawmillCanCraftIt() {
        // Config is static client state, so each test resets it before it builds huts.
        AutoRecipesClientConfig.setPinnedBuildingKeys(List.of());
        AutoRecipesClientConfig.VANILLA_EQUIPMENT_ONLY.set(false);
        world.recipe("minecraft:torch", 4, "minecraft:coal", "minecraft:stick");
        sawmill = world.workshop("sawmill", 10);
        // The hut's x is the second argument. This request for eight torches, in batches of one,
        // is what makes the torch a teachable candidate.
        world.hut("citizen", 20, 1).createRequest(new Stack(TestWorld.stack("minecraft:torch", 1), 8, 1));
    }

    /**
     * N opens the terminal and the scan fills it. The click at y 240 is on the first terminal row,
     * whose normal button opens the selection screen that is returned.
     */
    private NormalRecipeSelectionScreen openNormalScreen() {
        world.host.pressKey(GLFW.GLFW_KEY_N);
        world.scan();
        world.host.click(560, 240, 0);
        return assertInstanceOf(NormalRecipeSelectionScreen.class, world.host.client().f_91080_);
    }

    /**
     * The candidate list is private, so it is read by reflection. The returned list is the
     * screen's own field, so later clicks that change it show up on a list fetched earlier.
     */
    private List<NormalRecipeCandidate> candidates(NormalRecipeSelectionScreen screen) throws ReflectiveOperationException {
        Field field = NormalRecipeSelectionScreen.class.getDeclaredField("candidates");
        field.setAccessible(true);
        @SuppressWarnings("unchecked") List<NormalRecipeCandidate> candidates = (List<NormalRecipeCandidate>) field.get(screen);
        return candidates;
    }

    /**
     * Joins every chat line the test player has received into one string, for use in assertion
     * messages.
     */
    private String chat() {
        return world.host.player().messages.stream().map(m -> m.getString()).toList().toString();
    }

    @Test
    void aConfirmedCandidateIsLearnedByTheModule() {
        openNormalScreen();
        assertTrue(world.host.renderScreen(0, 0).text().contains("item.minecraft.torch"));
        world.host.click(ROW_X, ROW_Y, 0);
        world.host.click(ROW_X, ROW_Y, 0);
        // The click at (660, 410) lands 10 px inside the Confirm button described above.
        world.host.click(660, 410, 0);

        // The module holds tokens. The recipe manager resolves the token to the stored recipe,
        // whose output must be the four torches made by one craft.
        assertEquals(1, sawmill.getRecipes().size());
        IRecipeStorage learned = IColonyManager.getInstance().getRecipeManager().getRecipe(sawmill.getRecipes().get(0));
        assertEquals("4 minecraft:torch", learned.getPrimaryOutput().toString());
        assertTrue(chat().contains("com.minecolonies.job.sawmill learned the recipe for item.minecraft.torch."), chat());
        // Confirming returns to the terminal rather than closing the GUI.
        assertInstanceOf(RemoteTerminalScreen.class, world.host.client().f_91080_);
        world.scan();
        // Once the sawmill knows the torch recipe, a fresh scan must count no row as still needing
        // a normal recipe.
        assertTrue(RemoteTerminalClient.entries().stream().allMatch(e -> e.normalRecipeRequestCount() == 0));
        // The building must be marked dirty, or the learned recipe would not be saved with it.
        assertTrue(((com.minecolonies.core.colony.buildings.AbstractBuilding) sawmill.getBuilding()).isDirty());
    }

    @Test
    void foodIsOfferedToTheBakerAndTheNearerSawmillKeepsTheTorch() throws ReflectiveOperationException {
        // Both items are registered with food properties, which is what lets the policy route them
        // to the baker rather than the sawmill.
        ItemStack bread = new ItemStack(TestWorld.item("minecraft:bread", new Item().food()));
        ItemStack cookie = new ItemStack(TestWorld.item("minecraft:cookie", new Item().food()));
        world.recipe("minecraft:bread", 4, "minecraft:wheat", "minecraft:wheat", "minecraft:wheat");
        world.recipe("minecraft:cookie", 4, "minecraft:wheat", "minecraft:cocoa_beans", "minecraft:wheat");
        // The baker sits at x 40. The torch requester at x 20 is 10 blocks from the sawmill but 20
        // from the baker, so the torch stays with the sawmill.
        world.workshop("baker", 40);
        AbstractBuilding citizen = world.hut("citizen", 25, 1);
        citizen.createRequest(new Stack(bread, 4, 1));
        citizen.createRequest(new Stack(cookie, 4, 1));

        // The baker, with more requests, is the terminal's first row and the sawmill its second.
        assertEquals(List.of("item.minecraft.bread", "item.minecraft.cookie"), outputs(openNormalScreen()));
        assertTrue(world.host.renderScreen(0, 0).text().contains("baker"));
        world.host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        // Escape returns to the terminal. Adding 39 moves the click to the second row, which is
        // the sawmill's.
        world.host.click(560, 240 + 39, 0);
        assertEquals(List.of("item.minecraft.torch"),
            outputs(assertInstanceOf(NormalRecipeSelectionScreen.class, world.host.client().f_91080_)));
        assertTrue(world.host.renderScreen(0, 0).text().contains("sawmill"));
    }

    /**
     * Maps each candidate to its output's display name; the test world renders names as
     * translation keys.
     */
    private List<String> outputs(NormalRecipeSelectionScreen screen) throws ReflectiveOperationException {
        return candidates(screen).stream().map(c -> c.output().m_41786_().getString()).toList();
    }

    @Test
    void inAShortWindowTheStripBelowTheLastDrawnRowOpensNoOutput() {
        AbstractBuilding citizen = world.hut("citizen", 25, 1);
        for (String output : List.of("minecraft:ladder", "minecraft:bowl", "minecraft:chest")) {
            world.recipe(output, 1, "minecraft:oak_planks", "minecraft:stick");
            citizen.createRequest(new Stack(TestWorld.stack(output, 1), 1, 1));
        }
        openNormalScreen();
        // 292 px high: the panel is 240 px at y 26, so three of the four output rows are drawn from y 94 and the list ends at 224.
        world.host.client().f_91080_.m_6575_(world.host.client(), 960, 292);
        // Rows are 36 px apart from y 94, so the third row ends at 202. The click at 212 falls in
        // the empty strip before the list ends at 224. The screen must not open a learn prompt
        // there.
        world.host.click(ROW_X, 212, 0);
        assertFalse(world.host.frame().text().contains("Learn selected"));
    }

    @Test
    void boatsAndRecipesTakingAcornsOrGoatHornsAreNoCropsButOatsAre() {
        // Five planks making one boat is classed as a material conversion. A mod item made from an
        // acorn and a goat horn stays OTHER, even though those inputs could look like crop
        // produce. An item named oats is a seed crop even with no inputs.
        assertEquals(NormalRecipePolicy.Category.MATERIAL_CONVERSION,
            NormalRecipePolicy.classify(TestWorld.stack("minecraft:oak_boat", 1), List.of(TestWorld.stack("minecraft:oak_planks", 5))));
        assertEquals(NormalRecipePolicy.Category.OTHER, NormalRecipePolicy.classify(TestWorld.stack("othermod:horn_flute", 1),
            List.of(TestWorld.stack("othermod:acorn", 1), TestWorld.stack("minecraft:goat_horn", 1))));
        assertEquals(NormalRecipePolicy.Category.SEED_CROP, NormalRecipePolicy.classify(TestWorld.stack("othermod:oats", 1), List.of()));
    }

    @Test
    void dismissedOutputsAndGroupsLeaveTheCandidatesAndSurviveSaveAndLoad() throws ReflectiveOperationException {
        SwordItem sword = TestWorld.item("minecraft:iron_sword", new SwordItem());
        world.recipe("minecraft:iron_sword", 1, "minecraft:iron_ingot", "minecraft:iron_ingot", "minecraft:stick");
        // A guard hut at x 30 requests an iron sword, so two candidates are offered: the torch and
        // the sword.
        world.hut("guard", 30, 1).createRequest(new Stack(new ItemStack(sword), 1, 1));
        NormalRecipeSelectionScreen screen = openNormalScreen();
        assertEquals(2, candidates(screen).size());

        // Clicking x 720 dismisses a row. The lower row is dismissed first so that the upper one
        // is still at ROW_Y when it is clicked next.
        world.host.click(720, ROW_Y + 36, 0);
        world.host.click(720, ROW_Y, 0);
        // The screen's list is the field read earlier by reflection, so dismissals empty it in
        // place.
        assertEquals(0, candidates(screen).size());

        // The overworld's data storage is unloaded here. The get below must therefore read back
        // the two dismissals rather than a copy still held in memory.
        world.host.overworld().m_8895_().m_78151_();
        world.host.overworld().m_8895_().unloadAll();
        assertEquals(2, DismissedRecipeData.get(world.host.overworld()).size());

        world.host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        world.host.pressKey(GLFW.GLFW_KEY_R);
        world.scan();
        // A new scan after R must leave every hut with no request counted, because the dismissed
        // outputs no longer count as requests.
        assertTrue(RemoteTerminalClient.entries().stream().allMatch(e -> e.totalRequestCount() == 0), RemoteTerminalClient.entries().toString());
        // No row offers a normal button any more, so the client call opens the first entry's
        // recipes directly. Flushing delivers the server's reply.
        RemoteTerminalClient.openNormalRecipes(RemoteTerminalClient.entries().get(0));
        world.host.flush();
        assertEquals(0, candidates((NormalRecipeSelectionScreen) world.host.client().f_91080_).size());
    }

    @Test
    void theVanillaEquipmentFilterHidesOtherModsEquipment() throws ReflectiveOperationException {
        SwordItem steel = TestWorld.item("othermod:steel_sword", new SwordItem());
        world.recipe("othermod:steel_sword", 1, "othermod:steel", "othermod:steel", "minecraft:stick");
        world.hut("guard", 30, 1).createRequest(new Stack(new ItemStack(steel), 1, 1));
        // Two candidates appear while the filter is off: the torch and the mod's steel sword.
        assertEquals(2, candidates(openNormalScreen()).size());

        // The terminal's filter button turns the filter on; the terminal is closed before that
        // scan ends and opened again within the two-second cooldown.
        world.host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        world.host.click(660, 178, 0);
        world.host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        // The fresh scan with the filter on must hide the mod's sword and leave only the torch.
        assertEquals(List.of("item.minecraft.torch"), outputs(openNormalScreen()));
        assertEquals(1, RemoteTerminalClient.entries().get(0).normalRecipeRequestCount(), "the terminal is not answered from the unfiltered scan");
    }

    @Test
    void variantsOfAlternativeIngredientsAreOfferedExceptThoseTheModuleKnows() {
        // Each of the stick recipe's two slots accepts either oak or birch planks.
        world.host.server().m_129894_().add(new CraftingRecipe(new ResourceLocation("minecraft:stick"), RecipeType.f_44107_, 0,
            List.of(Ingredient.of(TestWorld.stack("minecraft:oak_planks", 1), TestWorld.stack("minecraft:birch_planks", 1)),
                Ingredient.of(TestWorld.stack("minecraft:oak_planks", 1), TestWorld.stack("minecraft:birch_planks", 1))),
            TestWorld.stack("minecraft:stick", 4)));
        var recipes = RecipeAnalyzer.buildVanillaRecipesMap(world.host.server().m_129894_(), world.host.overworld());
        // The sawmill is asked for candidates for one stick, against the vanilla map built from
        // the server's recipes.
        var variants = RemoteTeachingService.findNormalTeachingCandidates(sawmill, TestWorld.stack("minecraft:stick", 1), recipes, 48);
        // Only one variant per plank kind is offered: two oak or two birch. No mixed pair of one
        // oak and one birch is listed.
        assertEquals(List.of("[2xminecraft:oak_planks]", "[2xminecraft:birch_planks]"),
            variants.stream().map(v -> v.storage().getCleanedInput().toString()).toList());

        // Once the oak variant is stored and learned by the sawmill, only the birch variant is
        // offered.
        sawmill.addRecipe(IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(variants.get(0).storage()));
        assertEquals(List.of("[2xminecraft:birch_planks]"), RemoteTeachingService.findNormalTeachingCandidates(sawmill,
            TestWorld.stack("minecraft:stick", 1), recipes, 48).stream().map(v -> v.storage().getCleanedInput().toString()).toList());
    }

    @Test
    void staleOrUnauthorisedCandidatesAreNotLearned() throws ReflectiveOperationException {
        // A real candidate id is kept from the opened screen for the second half of the test.
        UUID candidate = candidates(openNormalScreen()).get(0).id();
        // An id the server never handed out must be ignored.
        AutoRecipeNetwork.sendToServer(new LearnNormalRecipesMessage(List.of(UUID.randomUUID())));
        world.host.flush();
        assertEquals(0, sawmill.getRecipes().size());

        Colony colony = world.colony;
        // A stranger-owned colony replaces the real one under the same id 1. It holds the same
        // buildings, so the candidate still resolves to the sawmill. The player holds only hut
        // access, and the valid candidate must still not be learned.
        ColonyManager.INSTANCE.reset();
        Colony stranger = new Colony(1, "Testville", world.host.overworld(), new BlockPos(0, 64, 0));
        stranger.setOwner(new ServerPlayer(world.host.overworld()));
        stranger.addMember(world.host.player(), Action.ACCESS_HUTS);
        colony.getServerBuildingManager().getBuildings().values().forEach(b -> stranger.getServerBuildingManager().getBuildings().put(b.getID(), b));
        ColonyManager.INSTANCE.addColony(stranger);
        AutoRecipeNetwork.sendToServer(new LearnNormalRecipesMessage(List.of(candidate)));
        world.host.flush();
        assertEquals(0, sawmill.getRecipes().size());
    }

    @Test
    void theMissingRecipeIsReportedTwentyTicksLater() {
        openNormalScreen();
        world.host.click(ROW_X, ROW_Y, 0);
        world.host.click(ROW_X, ROW_Y, 0);
        world.host.click(660, 410, 0);
        sawmill.removeRecipe(sawmill.getRecipes().get(0));
        // After 19 ticks the report has not yet appeared. Two more ticks, 21 in all, pass the
        // twenty-tick delay.
        world.host.tick(19);
        assertTrue(!chat().contains("could not be kept"), chat());
        world.host.tick(2);
        assertTrue(chat().contains("The recipe could not be kept by the hut."), chat());
    }
}
