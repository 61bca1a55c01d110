// Stand-in for Minecraft 1.20.1's ServerPlayer: a player connected to the server.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    private boolean disconnected;

    public ServerPlayer(Level level) {
        super(level);
    }

    /** hasDisconnected */
    public boolean m_9232_() { return disconnected; }

    public void setDisconnected(boolean disconnected) { this.disconnected = disconnected; }
}
