// Stand-in for Minecraft 1.20.1's LevelAccessor: what block events hand out.
package net.minecraft.world.level;

public interface LevelAccessor {
    boolean m_5776_();
}
