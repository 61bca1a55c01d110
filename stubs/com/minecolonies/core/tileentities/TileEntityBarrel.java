// Stand-in for MineColonies' TileEntityBarrel: a barrel filled for composting is done after 1200 compost ticks, one each level tick.
package com.minecolonies.core.tileentities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

public class TileEntityBarrel extends BlockEntity implements TickingBlockEntity {
    private boolean composting;
    private boolean done;
    private int timer;

    /** A full barrel starts composting. */
    public void fill() {
        composting = true;
        done = false;
        timer = 0;
    }

    public boolean isDone() { return done; }

    @Override public void tick() { doBarrelCompostTick(); }

    public void doBarrelCompostTick() {
        if (!composting) {
            return;
        }
        timer++;
        if (timer >= 1200) {
            timer = 0;
            composting = false;
            done = true;
        }
    }
}
