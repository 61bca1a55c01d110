/*
 * Checks which recipe the sawmill picks for oak planks as the colony's recipes and the optimizer's
 * static config change. learn registers a recipe and adds its token to a module. planksRecipe
 * clears the optimizer's state for the colony, asks the sawmill for its first planks recipe and
 * prints that recipe's inputs, so each assertion compares input lists. The tests build loops, such
 * as planks made from sticks while another hut makes sticks from planks. They expect the loop-free
 * recipe while the cycle filter is on, and the first learned recipe otherwise. The last test
 * checks that a crafting request for a slab carrying block state data completes through the plain
 * slab recipe.
 */
package com.minecolonies.autorecipes.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.jobs.ModJobs;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.crafting.PublicCrafting;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.TestWorld;
import com.minecolonies.autorecipes.network.ManageRecipeDetailMessage;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import com.minecolonies.core.colony.buildings.modules.SimpleCraftingModule;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RecipeSelectionTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with its own world and
     * an empty sawmill.
     */
    private final TestWorld world = new TestWorld();
    private final AbstractCraftingBuildingModule sawmill = world.workshop("sawmill", 10);

    @AfterEach
    void defaults() {
        // These config values outlive a test instance, so they are put back after each test; a
        // value one test changed would otherwise alter the choices the next test expects.
        RecipeOptimizerConfig.ENABLE_HIGH_RISK_CYCLE_FILTER.set(true);
        RecipeOptimizerConfig.PRIORITIZE_VANILLA_INGREDIENTS.set(false);
        RecipeOptimizerConfig.MAX_CHAIN_DEPTH.set(6);
    }

    /**
     * Each input becomes one storage of count 1 and the output a stack of 4. The module gets
     * tokens in call order, so the first recipe learned for a module sits at index 0 of
     * getRecipes(), and the token is returned for toggling by index.
     */
    private IToken<?> learn(AbstractCraftingBuildingModule module, String output, String... inputs) {
        List<ItemStorage> storages = new ArrayList<>();
        for (String input : inputs) {
            storages.add(new ItemStorage(TestWorld.stack(input, 1)));
        }
        IToken<?> token = IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(
            RecipeStorage.builder().withInputs(storages).withPrimaryOutput(TestWorld.stack(output, 4)).build());
        module.addRecipe(token);
        return token;
    }

    /** The recipe the sawmill picks for planks, decided afresh. */
    private String planksRecipe() {
        // Without this, a choice worked out before the last config or recipe change could be
        // returned instead of one decided again.
        RecipeSelectionOptimizer.invalidateFor(world.colony);
        // Matches on the item alone, so the count and tag of the probe stack play no part.
        IRecipeStorage chosen = sawmill.getFirstRecipe(stack -> stack.m_41720_() == TestWorld.stack("minecraft:oak_planks", 1).m_41720_());
        return chosen.getCleanedInput().toString();
    }

    @Test
    void aCyclicDefaultRecipeIsReplacedByAnAcyclicEnabledOne() {
        // Learned first, so it is the sawmill's first planks recipe; the fletcher's
        // sticks-from-planks recipe makes it a loop.
        learn(sawmill, "minecraft:oak_planks", "minecraft:stick");
        IToken<?> logs = learn(sawmill, "minecraft:oak_planks", "minecraft:oak_log");
        learn(world.workshop("fletcher", 30), "minecraft:stick", "minecraft:oak_planks");
        assertEquals("[1xminecraft:oak_log]", planksRecipe());

        RecipeOptimizerConfig.ENABLE_HIGH_RISK_CYCLE_FILTER.set(false);
        // With the filter off, the loop no longer rules this recipe out, and the first learned
        // recipe is picked again.
        assertEquals("[1xminecraft:stick]", planksRecipe());
        RecipeOptimizerConfig.ENABLE_HIGH_RISK_CYCLE_FILTER.set(true);
        // Toggling disables the log recipe, leaving only the looped recipe enabled, which is then
        // picked even with the filter back on.
        sawmill.toggle(sawmill.getRecipes().indexOf(logs));
        assertEquals("[1xminecraft:stick]", planksRecipe(), "no enabled acyclic recipe is left");
    }

    /** Toggles or deletes a module's recipe of one input from the recipe details, as the player does. */
    private void manage(AbstractCraftingBuildingModule module, int index, String output, String input, ManageRecipeDetailMessage.Operation operation) {
        AutoRecipeNetwork.sendToServer(new ManageRecipeDetailMessage(new ResourceLocation("minecraft:overworld"), 1, module.getBuilding().getID(),
            module.getProducer().getRuntimeID(), index, output + "#0#null<-" + input + "#0#nullx1", operation));
        // Lets the host handle the sent message before the caller's next assertion reads the
        // recipes.
        world.host.flush();
    }

    @Test
    void theLoopIsSeenAfterRecipesAreDisabledToggledOftenOrDeletedInAnotherHut() {
        learn(sawmill, "minecraft:oak_planks", "minecraft:stick");
        learn(sawmill, "minecraft:oak_planks", "minecraft:oak_log");
        AbstractCraftingBuildingModule fletcher = world.workshop("fletcher", 30);
        learn(fletcher, "minecraft:stick", "minecraft:oak_planks");
        List<ItemStack> dyes = new ArrayList<>();
        for (int i = 0; i < 31; i++) {
            dyes.add(TestWorld.stack("othermod:dye_" + i, 1));
        }
        // A second fletcher recipe, bone meal to white dye with 31 alternate outputs, sits at
        // index 1 until the stick recipe is deleted.
        fletcher.addRecipe(IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(RecipeStorage.builder()
            .withInputs(List.of(new ItemStorage(TestWorld.stack("minecraft:bone_meal", 1))))
            .withPrimaryOutput(TestWorld.stack("minecraft:white_dye", 1)).withAlternateOutputs(dyes).build()));
        AbstractCraftingBuildingModule stonemason = world.workshop("stonemason", 40);
        learn(stonemason, "minecraft:stick", "minecraft:oak_planks");
        assertEquals("[1xminecraft:oak_log]", planksRecipe());

        // Deleting index 0 removes the fletcher's stick recipe and moves the dye recipe to index
        // 0, the index the toggle loop below uses.
        manage(fletcher, 0, "minecraft:stick", "minecraft:oak_planks", ManageRecipeDetailMessage.Operation.DELETE);
        assertEquals("[1xminecraft:oak_log]", planksRecipe(), "the stonemason's stick recipe still closes the loop");
        // The stonemason's only recipe is toggled off, so no enabled recipe makes sticks from
        // planks.
        manage(stonemason, 0, "minecraft:stick", "minecraft:oak_planks", ManageRecipeDetailMessage.Operation.TOGGLE);
        assertEquals("[1xminecraft:stick]", planksRecipe(), "a disabled recipe closes no loop");

        // 280 is even, so the dye recipe ends enabled as it began, after many toggles in this hut.
        for (int i = 0; i < 280; i++) {
            manage(fletcher, 0, "minecraft:white_dye", "minecraft:bone_meal", ManageRecipeDetailMessage.Operation.TOGGLE);
        }
        // Turning the stonemason's recipe back on must bring the loop back, so the log recipe wins
        // again.
        manage(stonemason, 0, "minecraft:stick", "minecraft:oak_planks", ManageRecipeDetailMessage.Operation.TOGGLE);
        assertEquals("[1xminecraft:oak_log]", planksRecipe(), "the enabled recipe is indexed again");
    }

    @Test
    void theVanillaPreferencePicksTheRecipeWithFewestModdedIngredientsWhenOn() {
        learn(sawmill, "minecraft:oak_planks", "minecraft:stick");
        // Of the three planks recipes, the stick one loops through the fletcher, the glue one has
        // one ingredient outside the minecraft namespace and the string one has none.
        learn(sawmill, "minecraft:oak_planks", "othermod:glue", "minecraft:oak_log");
        learn(sawmill, "minecraft:oak_planks", "minecraft:oak_log", "minecraft:string");
        learn(world.workshop("fletcher", 30), "minecraft:stick", "minecraft:oak_planks");
        // With the preference off, the first learned recipe outside the loop, glue and log, is
        // picked.
        assertEquals("[1xothermod:glue, 1xminecraft:oak_log]", planksRecipe());
        RecipeOptimizerConfig.PRIORITIZE_VANILLA_INGREDIENTS.set(true);
        // With it on, the count of non-minecraft ingredients decides: 0 for log and string beats 1
        // for glue and log.
        assertEquals("[1xminecraft:oak_log, 1xminecraft:string]", planksRecipe());
    }

    @Test
    void aLoopLongerThanTheDepthBoundIsNotSeen() {
        // The loop runs planks from stick, stick from bamboo, bamboo from paper and paper from
        // planks: four recipes before planks recur.
        learn(sawmill, "minecraft:oak_planks", "minecraft:stick");
        learn(sawmill, "minecraft:oak_planks", "minecraft:oak_log");
        AbstractCraftingBuildingModule fletcher = world.workshop("fletcher", 30);
        learn(fletcher, "minecraft:stick", "minecraft:bamboo");
        learn(fletcher, "minecraft:bamboo", "minecraft:paper");
        learn(fletcher, "minecraft:paper", "minecraft:oak_planks");
        // With a bound of 2, the search gives up before it reaches planks again, so the stick
        // recipe counts as loop-free and, learned first, is picked.
        RecipeOptimizerConfig.MAX_CHAIN_DEPTH.set(2);
        assertEquals("[1xminecraft:stick]", planksRecipe());
    }

    @Test
    void aRequestForABlockWithPlacementStateIsServedByThePlainRecipe() {
        AbstractBuilding builder = world.hut("builder", 50, 1);
        // The builder hut gets a crafting module and a worker module with the builder job, plus an
        // inventory holding the one oak log the recipe needs.
        SimpleCraftingModule module = builder.addModule(new SimpleCraftingModule(ModJobs.builder.get()));
        builder.addModule(new WorkerBuildingModule(ModJobs.builder.get())).assignCitizen(Optional::empty);
        ItemStackHandler inventory = new ItemStackHandler(4);
        inventory.insertItem(0, TestWorld.stack("minecraft:oak_log", 1), false);
        builder.addHandler(inventory);
        IToken<?> recipe = learn(module, "minecraft:oak_slab", "minecraft:oak_log");
        builder.registerResolvers();

        // The requested slab carries a BlockStateTag of type top, which the learned recipe's
        // output stack does not have.
        ItemStack placed = TestWorld.stack("minecraft:oak_slab", 1);
        CompoundTag state = new CompoundTag();
        state.m_128359_("type", "top");
        placed.m_41784_().m_128365_("BlockStateTag", state);
        AbstractBuilding citizen = world.hut("citizen", 60, 1);
        IRequest<?> request = world.colony.getRequestManager().getRequestForToken(citizen.createRequest(new PublicCrafting(placed, 1, 1, recipe)));
        // The request is completed right after creation, with no tick in between.
        assertEquals(RequestState.COMPLETED, request.getState());
        // 4 is the output count that learn gives, so one craft of the plain recipe made the
        // delivery.
        assertEquals("[4 minecraft:oak_slab]", request.getDeliveries().toString());
    }
}
