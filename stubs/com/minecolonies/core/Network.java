// Stand-in for MineColonies' network: messages to one player, handled on that player's client.
package com.minecolonies.core;

import com.minecolonies.core.network.messages.client.colony.ColonyViewBuildingViewMessage;

import net.minecraft.server.level.ServerPlayer;

public final class Network {
    private static final Network NETWORK = new Network();

    private Network() {
    }

    public static Network getNetwork() { return NETWORK; }

    public void sendToPlayer(ColonyViewBuildingViewMessage message, ServerPlayer player) { message.onExecute(); }
}
