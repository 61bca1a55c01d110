/*
 * Checks how many citizens a residence holds as beds are placed, broken or found by scanning. It
 * also checks that a client right-click on a hut with no building view opens a reactivation
 * window. The constructor sets the residence's area and puts two bed heads there with a plain
 * setBlock, which no handler sees. It then places a third bed as a player would, so each test
 * starts with one registered bed and two that only a scan can find.
 * ResidenceCapacityService.invalidate follows each change of level, chunks, area or config so the
 * capacity is counted again.
 */
package com.minecolonies.autorecipes.residence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.api.colony.IColonyView;
import com.minecolonies.autorecipes.AutoRecipesConfig;
import com.minecolonies.autorecipes.TestWorld;
import com.minecolonies.core.client.gui.WindowReactivateBuilding;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.BedHandlingModule;
import com.minecolonies.core.colony.buildings.modules.HomeBuildingModule;
import com.minecolonies.core.colony.buildings.modules.LivingBuildingModule;
import com.minecolonies.core.colony.buildings.views.BuildingView;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.loading.StandInHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ResidenceAndRecoveryTest {
    private static final BedBlock BED = new BedBlock();

    private final TestWorld world = new TestWorld();
    private final ServerLevel level = world.host.overworld();
    private final AbstractBuilding residence = world.hut("residence", 100, 1);
    private final LivingBuildingModule living = residence.addModule(new LivingBuildingModule());
    private final BedHandlingModule beds = residence.addModule(new BedHandlingModule());

    ResidenceAndRecoveryTest() {
        // This area is 10 by 5 by 10, or 500 blocks, within both scan limits used below; it and
        // all beds lie in chunk 6, 0.
        residence.setCorners(new BlockPos(100, 64, 0), new BlockPos(109, 68, 9));
        // Two beds stood there before the hut was built: only a scan finds them.
        for (int i = 1; i < 3; i++) {
            // i of 1 and 2 gives heads only, with no foot, at x 103 and 105; setBlock raises no
            // placement event.
            level.m_7731_(new BlockPos(101 + 2 * i, 64, 2), BED.m_49966_().m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
        }
        bed(new BlockPos(101, 64, 2));
    }

    @AfterEach
    void defaults() {
        AutoRecipesConfig.RESIDENCE_KEEP_LEVEL_MINIMUM.set(true);
        AutoRecipesConfig.RESIDENCE_DYNAMIC_BED_SCAN.set(true);
        AutoRecipesConfig.RESIDENCE_MAX_SCAN_VOLUME.set(262_144);
    }

    /** A bed as a player places it: the foot, then the head one block further. */
    private void bed(BlockPos head) {
        // The foot is set silently; only the head goes through the host's placement, so the head's
        // position is the one that is registered.
        level.m_7731_(new BlockPos(head.m_123341_(), head.m_123342_(), head.m_123343_() + 1), BED.m_49966_().m_61124_(BedBlock.f_49440_, BedPart.FOOT), 3);
        world.host.placeBlock(level, head, BED.m_49966_().m_61124_(BedBlock.f_49440_, BedPart.HEAD));
    }

    private int citizenLimit() {
        // Recounts before reading; assertions that read getMaxCitizens directly check that an
        // event already did the recount.
        world.colony.getCitizenManager().calculateMaxCitizens();
        return world.colony.getCitizenManager().getMaxCitizens();
    }

    @Test
    void aResidenceHoldsOneCitizenPerBedAndAFourthBedRaisesIt() {
        // 1 registered bed plus 2 scanned ones gives 3.
        assertEquals(3, living.getModuleMax());
        assertEquals(3, citizenLimit());
        // A home module added to the residence also reports 3 when given 2.
        assertEquals(3, residence.addModule(new HomeBuildingModule()).getMaxInhabitants().apply(2));

        BlockPos fourth = new BlockPos(107, 64, 5);
        bed(fourth);
        assertEquals(List.of(new BlockPos(101, 64, 2), fourth), beds.getRegisteredBlocks());
        assertEquals(4, world.colony.getCitizenManager().getMaxCitizens(), "placing a bed recalculates at once");

        world.host.breakBlock(level, fourth);
        assertEquals(List.of(new BlockPos(101, 64, 2)), beds.getRegisteredBlocks());
        // The bed is unregistered at once, but the recount made during the break still scans its
        // block, so the limit stays 4 until the next tick.
        assertEquals(4, world.colony.getCitizenManager().getMaxCitizens(), "the scan still sees the bed being broken");
        world.host.tick();
        assertEquals(3, world.colony.getCitizenManager().getMaxCitizens(), "a broken bed counts on the next level tick");
    }

    @Test
    void theColonyTickRescansABedPlacedWithoutAnEvent() {
        assertEquals(3, citizenLimit());
        level.m_7731_(new BlockPos(107, 64, 5), BED.m_49966_().m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
        // No event saw this bed, so only ticking finds it; the rescan also marks the residence
        // dirty.
        world.host.tick(200);
        assertEquals(4, world.colony.getCitizenManager().getMaxCitizens());
        assertTrue(residence.isDirty());
    }

    @Test
    void theLevelMinimumKeepsSmallResidencesAtTheirLevel() {
        residence.setBuildingLevel(5);
        ResidenceCapacityService.invalidate(residence);
        // With the minimum kept, level 5 outweighs the 3 beds; without it, the bed count of 3 is
        // used.
        assertEquals(5, living.getModuleMax());
        AutoRecipesConfig.RESIDENCE_KEEP_LEVEL_MINIMUM.set(false);
        assertEquals(3, living.getModuleMax());
    }

    @Test
    void onlyLoadedChunksWithinTheScanVolumeAreScannedUnlessScanningIsOff() {
        // Chunk 6, 0 spans x 96 to 111 and z 0 to 15, so every bed lies in it; the registered one
        // at x 101 still counts, as registration needs no scan.
        level.setChunkLoaded(6, 0, false);
        ResidenceCapacityService.invalidate(residence);
        assertEquals(1, living.getModuleMax(), "the beds stand in an unloaded chunk: only the registered one counts");

        level.setChunkLoaded(6, 0, true);
        ResidenceCapacityService.invalidate(residence);
        assertEquals(3, living.getModuleMax());
        AutoRecipesConfig.RESIDENCE_MAX_SCAN_VOLUME.set(1024);
        // The area becomes 10 by 256 by 10, or 25,600 blocks, above the limit of 1024, so the scan
        // is skipped.
        residence.setCorners(new BlockPos(100, 0, 0), new BlockPos(109, 255, 9));
        ResidenceCapacityService.invalidate(residence);
        assertEquals(1, living.getModuleMax(), "too large to scan: only the registered bed counts");

        AutoRecipesConfig.RESIDENCE_MAX_SCAN_VOLUME.set(262_144);
        AutoRecipesConfig.RESIDENCE_DYNAMIC_BED_SCAN.set(false);
        ResidenceCapacityService.invalidate(residence);
        assertEquals(1, living.getModuleMax());
        // With scanning off, only the old registered bed and this newly registered one count.
        bed(new BlockPos(107, 64, 5));
        assertEquals(2, citizenLimit());
        world.host.breakBlock(level, new BlockPos(107, 64, 5));
        assertEquals(1, world.colony.getCitizenManager().getMaxCitizens(), "removing the registered bed recalculates at once");
    }

    @Test
    void aClickOnAnOrphanedHutOpensTheReactivationWindow() {
        BlockPos hut = new BlockPos(5, 64, 5);
        // A hut block entity stands here and colony view 1 exists, but there is no building view
        // for this position.
        world.host.client().f_91073_.setBlockEntity(hut, new TileEntityColonyBuilding(1));
        ColonyManager.INSTANCE.addColonyView(StandInHost.OVERWORLD, (IColonyView) () -> 1);

        // An off-hand click is left alone; only the main-hand click is cancelled with SUCCESS and
        // opens the window for this position.
        assertFalse(world.host.rightClickBlock(hut, InteractionHand.OFF_HAND).isCanceled());
        PlayerInteractEvent.RightClickBlock click = world.host.rightClickBlock(hut, InteractionHand.MAIN_HAND);
        assertTrue(click.isCanceled());
        assertEquals(InteractionResult.SUCCESS, click.getCancellationResult());
        assertEquals(hut, assertInstanceOf(WindowReactivateBuilding.class, world.host.client().f_91080_).getPos());

        // Closes the window, so the null check below shows that no new window opened.
        world.host.client().m_91152_(null);
        ColonyManager.INSTANCE.addBuildingView(StandInHost.OVERWORLD, new BuildingView(hut, List.of()));
        assertFalse(world.host.rightClickBlock(hut, InteractionHand.MAIN_HAND).isCanceled(), "a hut with a view is MineColonies' own");
        assertNull(world.host.client().f_91080_);
    }
}
