// Stand-in for Forge 1.20.1's NetworkHooks.openScreen: creates the menu for the player and keeps the extra data the client side reads.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class NetworkHooks {
    public record OpenedScreen(Component title, AbstractContainerMenu menu, FriendlyByteBuf extraData) {
    }

    private static final Map<ServerPlayer, OpenedScreen> OPENED = new WeakHashMap<>();
    private static int nextContainerId;

    private NetworkHooks() {
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        int containerId = ++nextContainerId;
        AbstractContainerMenu menu = provider.m_7208_(containerId, player.m_150109_(), player);
        player.f_36096_ = menu;
        OPENED.put(player, new OpenedScreen(provider.m_5446_(), menu, extraData));
    }

    /** The screen last opened for the player, as its client receives it. */
    public static OpenedScreen lastOpened(ServerPlayer player) { return OPENED.get(player); }
}
