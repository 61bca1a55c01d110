// Stand-in for MineColonies' TileEntityBarrel: a barrel filled for composting is done after 1200 compost ticks.
package com.minecolonies.core.tileentities;

import net.minecraft.world.level.block.entity.BlockEntity;

public class TileEntityBarrel extends BlockEntity {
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
