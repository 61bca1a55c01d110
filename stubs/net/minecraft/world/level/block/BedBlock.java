// Stand-in for Minecraft 1.20.1's BedBlock: a two-part bed.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Property;

public class BedBlock extends Block {
    public static final Property<BedPart> f_49440_ = new Property<>("part");
}
