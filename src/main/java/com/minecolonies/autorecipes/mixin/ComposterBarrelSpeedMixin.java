/*
 * Raises the compost rate of MineColonies barrels by changing a single threshold inside the
 * barrel's compost tick method.
 */
package com.minecolonies.autorecipes.mixin;

import com.minecolonies.core.tileentities.TileEntityBarrel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Shortens the compost duration of MineColonies barrels.
 */
@Mixin(value = TileEntityBarrel.class, remap = false)
public abstract class ComposterBarrelSpeedMixin
{
    /**
     * Every int literal 1200 in doBarrelCompostTick is replaced by 15. The original value is
     * ignored.
     */
    @ModifyConstant(method = "doBarrelCompostTick", constant = @Constant(intValue = 1200))
    private int autoRecipes$shortenCompostDuration(final int originalThreshold)
    {
        return 15;
    }
}
