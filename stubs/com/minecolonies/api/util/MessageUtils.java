// Stand-in for MineColonies' MessageUtils: builds a chat message and sends it to players.
package com.minecolonies.api.util;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class MessageUtils {
    private MessageUtils() {
    }

    public static MessageBuilder format(Component message) { return new MessageBuilder(message); }

    public static final class MessageBuilder {
        private final Component message;

        private MessageBuilder(Component message) {
            this.message = message;
        }

        public void sendTo(Player... players) {
            for (Player player : players) {
                player.m_5661_(message, false);
            }
        }
    }
}
