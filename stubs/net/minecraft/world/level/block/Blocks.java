// Stand-in for Minecraft 1.20.1's Blocks: the air block.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block f_50016_ = new Block();

    private Blocks() {
    }
}
