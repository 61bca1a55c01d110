/*
 * Tests teaching Domum Ornamentum custom recipes through the remote terminal. Before each test,
 * architects cutter recipes exist for three textured blocks, and a stonemason hut has a DO
 * crafting module that accepts only dark oak planks and andesite. A citizen also requests two
 * framed lights textured with those blocks. The tests drive the terminal with key presses and
 * clicks or send LearnDoRecipesMessage and OpenRemoteTeachingMessage directly. They check the
 * learned recipe, the chat reply for each refusal, and which screen or container opens.
 */
package com.minecolonies.autorecipes.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ldtteam.domumornamentum.block.TexturedBlock;
import com.ldtteam.domumornamentum.client.model.data.MaterialTextureData;
import com.ldtteam.domumornamentum.recipe.architectscutter.ArchitectsCutterRecipe;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.jobs.ModJobs;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.inventory.container.ContainerCrafting;
import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.AutoRecipesClientConfig;
import com.minecolonies.autorecipes.TestWorld;
import com.minecolonies.autorecipes.network.LearnDoRecipesMessage;
import com.minecolonies.autorecipes.network.OpenRemoteTeachingMessage;
import com.minecolonies.core.client.gui.modules.building.DOCraftingWindow;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.AbstractDOCraftingBuildingModule;
import com.minecolonies.core.colony.buildings.modules.CraftingWorkerBuildingModule;
import com.minecolonies.core.colony.buildings.moduleviews.DOCraftingModuleView;
import com.minecolonies.core.colony.buildings.views.BuildingView;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.fml.loading.StandInHost;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class DoTeachingTest {
    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft:overworld");
    /**
     * These are static, so the items registered for their ids through TestWorld.item are shared
     * with every other test in the JVM.
     */
    private static final Block OAK = block("minecraft:dark_oak_planks");
    private static final Block STONE = block("minecraft:andesite");
    /**
     * The arguments after the id name texture components in the domum_ornamentum namespace. Framed
     * light and panel share frame and center, and shingle has only roof.
     */
    private static final TexturedBlock FRAME = texturedBlock("domum_ornamentum:framed_light", "frame", "center");
    private static final TexturedBlock PANEL = texturedBlock("domum_ornamentum:panel", "frame", "center");
    private static final TexturedBlock SHINGLE = texturedBlock("domum_ornamentum:shingle", "roof");

    private final TestWorld world = new TestWorld();
    private AbstractBuilding stonemason;
    private AbstractDOCraftingBuildingModule module;

    private static Block block(String id) {
        // The block is read back from the registered item rather than the new one, so a later call
        // for the same id returns the block of the first registered item.
        return Block.m_49814_(TestWorld.item(id, new Block().m_5456_()));
    }

    private static TexturedBlock texturedBlock(String id, String... components) {
        ResourceLocation[] ids = new ResourceLocation[components.length];
        for (int i = 0; i < components.length; i++) {
            ids[i] = new ResourceLocation("domum_ornamentum", components[i]);
        }
        TexturedBlock candidate = new TexturedBlock(ids);
        // The cast is needed because the item returned may come from an earlier registration and
        // not from this candidate.
        return (TexturedBlock) Block.m_49814_(TestWorld.item(id, candidate.m_5456_()));
    }

    private static ItemStack framedLight() {
        // The frame is textured with dark oak planks and the center with andesite. These two
        // blocks are the inputs the learned recipe is expected to list.
        return new MaterialTextureData(Map.of(new ResourceLocation("domum_ornamentum:frame"), OAK,
            new ResourceLocation("domum_ornamentum:center"), STONE)).writeTo(new ItemStack(FRAME, 1));
    }

    @BeforeEach
    void framedLightRequestedFromAStonemason() {
        // This client config outlives the world, and the tests click at fixed screen positions, so
        // pins left by another test are cleared first.
        AutoRecipesClientConfig.setPinnedBuildingKeys(List.of());
        for (TexturedBlock block : List.of(FRAME, PANEL, SHINGLE)) {
            // Each recipe yields 4 of its block, which is where the 4 framed_light and 4 panel
            // outputs come from.
            world.host.server().m_129894_().add(new ArchitectsCutterRecipe(ForgeRegistries.ITEMS.getKey(block.m_5456_()), block, 4));
        }
        stonemason = world.hut("stonemason", 10, 1);
        module = stonemason.addModule(new AbstractDOCraftingBuildingModule(ModJobs.register("stonemason").get(),
            stack -> Optional.of(Block.m_49814_(stack.m_41720_()) == OAK || Block.m_49814_(stack.m_41720_()) == STONE)) { });
        world.hut("citizen", 20, 1).createRequest(new Stack(framedLight(), 2, 1));
    }

    private String chat() {
        return world.host.player().messages.stream().map(m -> m.getString()).toList().toString();
    }

    private String clientChat() {
        return world.host.client().f_91074_.messages.stream().map(m -> m.getString()).toList().toString();
    }

    @Test
    void customCandidatesAreListedAndLearnedByTheModule() {
        // N opens the terminal and scan lets its time-bounded scan finish before the first click,
        // which must open DoRecipeSelectionScreen.
        world.host.pressKey(GLFW.GLFW_KEY_N);
        world.scan();
        world.host.click(640, 240, 0);
        assertInstanceOf(DoRecipeSelectionScreen.class, world.host.client().f_91080_);
        // The two clicks on the selection screen must leave exactly one learned recipe and return
        // to RemoteTerminalScreen.
        world.host.click(233, 220, 0);
        world.host.click(660, 410, 0);

        assertEquals(1, module.getRecipes().size());
        IRecipeStorage learned = IColonyManager.getInstance().getRecipeManager().getRecipe(module.getRecipes().get(0));
        assertEquals(List.of("4 domum_ornamentum:framed_light", "4 domum_ornamentum:panel"),
            learned.getRecipeType().getOutputDisplayStacks().stream().map(ItemStack::toString).toList());
        assertEquals("[1xminecraft:dark_oak_planks, 1xminecraft:andesite]", learned.getCleanedInput().toString());
        assertTrue(chat().contains("com.minecolonies.job.stonemason learned the custom recipe for item.domum_ornamentum.framed_light."), chat());
        assertInstanceOf(RemoteTerminalScreen.class, world.host.client().f_91080_);
    }

    @Test
    void inAShortWindowTheWheelReachesTheLastRow() {
        // A second request, for a shingle textured with dark oak, adds a second output to the
        // list.
        world.hut("citizen", 30, 1).createRequest(new Stack(new MaterialTextureData(Map.of(new ResourceLocation("domum_ornamentum:roof"), OAK))
            .writeTo(new ItemStack(SHINGLE, 1)), 2, 1));
        world.host.pressKey(GLFW.GLFW_KEY_N);
        world.scan();
        world.host.click(640, 240, 0);
        // 282 px high: the panel is 230 px at y 26, so two of the four rows (a header and a candidate per output) are drawn.
        world.host.client().f_91080_.m_6575_(world.host.client(), 960, 282);
        for (int i = 0; i < 3; i++) {
            // Three wheel steps down at a point inside the panel must scroll far enough for the
            // shingle output row to be drawn.
            world.host.client().f_91080_.m_6050_(300, 120, -1);
        }
        assertTrue(world.host.frame().text().contains("1 outputs  item.domum_ornamentum.shingle"), world.host.frame().text());
    }

    @Test
    void learnAllTeachesEveryBestCandidateAndRefusesWhatIsMissing() {
        int moduleId = module.getProducer().getRuntimeID();
        BlockPos pos = stonemason.getID();
        // Colony 9 does not exist and moduleId + 1000 matches no module, which gives the first two
        // refusals. The first valid send learns the recipe, and the repeat finds nothing left to
        // learn.
        AutoRecipeNetwork.sendToServer(new LearnDoRecipesMessage(OVERWORLD, 9, pos, moduleId));
        AutoRecipeNetwork.sendToServer(new LearnDoRecipesMessage(OVERWORLD, 1, pos, moduleId + 1000));
        AutoRecipeNetwork.sendToServer(new LearnDoRecipesMessage(OVERWORLD, 1, pos, moduleId));
        AutoRecipeNetwork.sendToServer(new LearnDoRecipesMessage(OVERWORLD, 1, pos, moduleId));
        // flush delivers all four messages before the checks, and the chat replies must appear in
        // send order.
        world.host.flush();
        assertEquals(1, module.getRecipes().size());
        assertEquals("[That colony could not be found., That crafting module could not be found., "
            + "com.minecolonies.job.stonemason learned the custom recipe for item.domum_ornamentum.framed_light., No custom recipe was learned.]", chat());

        // Ownership moves to another player and the test player becomes a member with ACCESS_HUTS,
        // which is not enough to manage the colony's huts.
        world.colony.setOwner(new net.minecraft.server.level.ServerPlayer(world.host.overworld()));
        world.colony.addMember(world.host.player(), com.minecolonies.api.colony.permissions.Action.ACCESS_HUTS);
        AutoRecipeNetwork.sendToServer(new LearnDoRecipesMessage(OVERWORLD, 1, pos, moduleId));
        world.host.flush();
        assertTrue(chat().endsWith("You may not manage this colony's huts.]"), chat());
    }

    @Test
    void theDoWindowOpensOnTheClientForADoModule() {
        int moduleId = module.getProducer().getRuntimeID();
        // The last flag set to true asks for the custom window. With no BuildingView on the
        // client, the client replies that the hut is not synced.
        AutoRecipeNetwork.sendToServer(new OpenRemoteTeachingMessage(UUID.randomUUID(), OVERWORLD, 1, stonemason.getID(), moduleId, true));
        world.host.flush();
        assertTrue(clientChat().contains("The hut has not been synced to your client yet."), clientChat());

        // A view holding a DOCraftingModuleView with the module's runtime id lets the DO window
        // open for it.
        ColonyManager.INSTANCE.addBuildingView(StandInHost.OVERWORLD, new BuildingView(stonemason.getID(), List.of(new DOCraftingModuleView(moduleId))));
        AutoRecipeNetwork.sendToServer(new OpenRemoteTeachingMessage(UUID.randomUUID(), OVERWORLD, 1, stonemason.getID(), moduleId, true));
        world.host.flush();
        assertEquals(moduleId, assertInstanceOf(DOCraftingWindow.class, world.host.client().f_91080_).getModuleView().getProducerRuntimeId());

        // The DO window from the previous step is still open, so this third request is refused.
        AutoRecipeNetwork.sendToServer(new OpenRemoteTeachingMessage(UUID.randomUUID(), OVERWORLD, 1, stonemason.getID(), moduleId, true));
        world.host.flush();
        assertTrue(clientChat().contains("Close the open screen first."), clientChat());

        // The screen is closed and the view is replaced by one with no module views, so no custom
        // window can be found for the id.
        world.host.client().m_91152_(null);
        ColonyManager.INSTANCE.addBuildingView(StandInHost.OVERWORLD, new BuildingView(stonemason.getID(), List.of()));
        AutoRecipeNetwork.sendToServer(new OpenRemoteTeachingMessage(UUID.randomUUID(), OVERWORLD, 1, stonemason.getID(), moduleId, true));
        world.host.flush();
        assertTrue(clientChat().endsWith("That module has no custom crafting window.]"), clientChat());
    }

    @Test
    void aNormalModuleGetsItsCraftingContainerOnTheServer() {
        CraftingWorkerBuildingModule sawmill = world.workshop("sawmill", 30);
        // With the false flag the server opens the normal crafting container. The true flag, sent
        // for this non-DO module, yields the single chat refusal checked at the end.
        AutoRecipeNetwork.sendToServer(new OpenRemoteTeachingMessage(UUID.randomUUID(), OVERWORLD, 1, new BlockPos(30, 64, 0),
            sawmill.getProducer().getRuntimeID(), false));
        AutoRecipeNetwork.sendToServer(new OpenRemoteTeachingMessage(UUID.randomUUID(), OVERWORLD, 1, new BlockPos(30, 64, 0),
            sawmill.getProducer().getRuntimeID(), true));
        world.host.flush();
        ContainerCrafting menu = assertInstanceOf(ContainerCrafting.class, world.host.player().f_36096_);
        assertTrue(menu.complete);
        // extraData is read in the order it was written: a boolean, the hut position, and then the
        // module runtime id.
        NetworkHooks.OpenedScreen opened = NetworkHooks.lastOpened(world.host.player());
        assertEquals("Crafting GUI", opened.title().getString());
        assertTrue(opened.extraData().readBoolean());
        assertEquals(new BlockPos(30, 64, 0), opened.extraData().m_130135_());
        assertEquals(sawmill.getProducer().getRuntimeID(), opened.extraData().readInt());
        assertEquals("[That module is not a custom (Domum Ornamentum) module.]", chat());
    }
}
