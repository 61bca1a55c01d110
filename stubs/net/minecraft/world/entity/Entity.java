// Stand-in for Minecraft 1.20.1's Entity: an id, a level and a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private Level level;
    private final Vec3 position = new Vec3(0, 0, 0);

    public Entity(Level level) {
        this.level = level;
    }

    public UUID m_20148_() { return uuid; }

    /** level */
    public Level m_9236_() { return level; }

    /** position */
    public Vec3 m_20182_() { return position; }
}
