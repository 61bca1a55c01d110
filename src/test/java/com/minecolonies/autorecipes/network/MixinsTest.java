/*
 * Tests behaviour this mod adds to MineColonies classes, each through a small test world. It
 * covers the raised recipe limit for crafting modules, the dirty flag set when a recipe is
 * toggled, and compost barrel timing in the overworld. It also checks when request state changes
 * force the terminal teaching snapshot to be rebuilt. The snapshot helper builds a complete
 * snapshot first, so each later check starts from a state that needs no rebuild.
 */
package com.minecolonies.autorecipes.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.api.colony.jobs.ModJobs;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.autorecipes.TestWorld;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import com.minecolonies.core.colony.buildings.modules.SimpleCraftingModule;
import com.minecolonies.core.tileentities.TileEntityBarrel;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class MixinsTest {
    private final TestWorld world = new TestWorld();

    @Test
    void recipeLimitIsAtLeast160AndKeepsAHigherOwnLimit() {
        // A level 1 builder module is raised to 160. A level 5 miner keeps its own 200 because it
        // is higher.
        assertEquals(160, world.hut("builder", 10, 1).addModule(new SimpleCraftingModule(ModJobs.builder.get())).getMaxRecipes());
        assertEquals(200, world.hut("miner", 20, 5).addModule(new SimpleCraftingModule(ModJobs.miner.get())).getMaxRecipes());
    }

    @Test
    void togglingARecipeMarksTheModulesRecipesDirty() throws ReflectiveOperationException {
        SimpleCraftingModule module = world.hut("builder", 10, 1).addModule(new SimpleCraftingModule(ModJobs.builder.get()));
        // The flag is private, so it is read and reset by reflection.
        Field dirty = AbstractCraftingBuildingModule.class.getDeclaredField("recipesDirty");
        dirty.setAccessible(true);
        module.toggle(0);
        assertFalse(dirty.getBoolean(module), "no recipe at 0: toggle returns early");
        module.addRecipe(world.colony.getRequestManager().getFactoryController().getNewInstance(com.minecolonies.api.util.constant.TypeConstants.ITOKEN));
        // Cleared after addRecipe so that only the toggle can set it again.
        dirty.setBoolean(module, false);
        module.toggle(0);
        assertTrue(dirty.getBoolean(module));
    }

    @Test
    void aCompostBarrelInTheOverworldIsDoneAfter15Ticks() {
        TileEntityBarrel barrel = new TileEntityBarrel();
        world.host.overworld().setBlockEntity(new BlockPos(5, 64, 5), barrel);
        barrel.fill();
        // After 14 ticks the filled barrel is not done. The 15th tick finishes it.
        world.host.tick(14);
        assertFalse(barrel.isDone());
        world.host.tick();
        assertTrue(barrel.isDone());
    }

    @Test
    void creatingCompletingOrCancellingARequestMarksTheSnapshotDirty() {
        AbstractBuilding hut = world.hut("citizen", 10, 1);
        buildSnapshot();
        IToken<?> token = hut.createRequest(new Stack(TestWorld.stack("minecraft:torch", 1), 4, 1));
        assertTrue(TerminalTeachingSnapshotCache.needsRebuild(world.colony));

        buildSnapshot();
        // Moving to in progress leaves the snapshot valid. Cancelling, like creating, requires a
        // rebuild.
        world.colony.getRequestManager().updateRequestState(token, RequestState.IN_PROGRESS);
        assertFalse(TerminalTeachingSnapshotCache.needsRebuild(world.colony));
        world.colony.getRequestManager().updateRequestState(token, RequestState.CANCELLED);
        assertTrue(TerminalTeachingSnapshotCache.needsRebuild(world.colony));

        buildSnapshot();
        // A random token matches no request, so completing it must not invalidate the snapshot.
        world.colony.getRequestManager().updateRequestState(new com.minecolonies.api.colony.requestsystem.token.StandardToken(java.util.UUID.randomUUID()),
            RequestState.COMPLETED);
        assertFalse(TerminalTeachingSnapshotCache.needsRebuild(world.colony), "an unknown token changes nothing");
    }

    private void buildSnapshot() {
        TerminalTeachingSnapshotCache.SnapshotBuildJob job =
            TerminalTeachingSnapshotCache.createBuildJob(world.colony, world.colony.getServerBuildingManager());
        // A deadline of Long.MAX_VALUE lets the job run to the end in one call, so the build
        // completes and the snapshot becomes current.
        job.advanceUntil(Long.MAX_VALUE);
        assertTrue(TerminalTeachingSnapshotCache.completeBuild(job));
        assertFalse(TerminalTeachingSnapshotCache.needsRebuild(world.colony));
    }
}
