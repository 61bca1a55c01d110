// Stand-in for Minecraft 1.20.1's MinecraftServer: its levels, players, recipes and tick count.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    public final List<ServerPlayer> players = new ArrayList<>();
    private final RecipeManager recipeManager = new RecipeManager();
    private final boolean running = true;
    private int tickCount;

    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    /** overworld: the first level added. */
    public ServerLevel m_129783_() { return levels.values().iterator().next(); }

    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    public RecipeManager m_129894_() { return recipeManager; }

    /** isRunning */
    public boolean m_130010_() { return running; }

    public int m_129921_() { return tickCount; }

    /** Advances the tick counter and every level's game time by one. */
    public void advanceTick() {
        tickCount++;
        levels.values().forEach(level -> level.setGameTime(level.m_46467_() + 1));
    }
}
