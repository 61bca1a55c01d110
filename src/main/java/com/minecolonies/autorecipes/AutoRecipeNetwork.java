/*
 * Creates the mod's one Forge network channel and registers each message type on it with its
 * encoder, decoder, handler and allowed direction. Server-bound and client-bound types are
 * registered side by side, and the two send helpers push outgoing messages through the same
 * channel. The channel lives in a static field shared by init() and both helpers, so init() must
 * run before any message is sent.
 */
package com.minecolonies.autorecipes;

import com.minecolonies.autorecipes.network.AuthorizedOpenDoTeachingMessage;
import com.minecolonies.autorecipes.network.AuthorizedOpenRemoteBuildingMessage;
import com.minecolonies.autorecipes.network.CancelTerminalDataMessage;
import com.minecolonies.autorecipes.network.DismissTerminalOutputsMessage;
import com.minecolonies.autorecipes.network.DismissTerminalRequestMessage;
import com.minecolonies.autorecipes.network.DoRecipeCandidatesMessage;
import com.minecolonies.autorecipes.network.LearnDoRecipeCandidatesMessage;
import com.minecolonies.autorecipes.network.LearnDoRecipesMessage;
import com.minecolonies.autorecipes.network.LearnNormalRecipesMessage;
import com.minecolonies.autorecipes.network.ManageRecipeDetailMessage;
import com.minecolonies.autorecipes.network.NormalRecipeCandidatesMessage;
import com.minecolonies.autorecipes.network.OpenRemoteBuildingMessage;
import com.minecolonies.autorecipes.network.OpenRemoteTeachingMessage;
import com.minecolonies.autorecipes.network.RecipeDetailsMessage;
import com.minecolonies.autorecipes.network.RequestDoRecipesMessage;
import com.minecolonies.autorecipes.network.RequestNormalRecipesMessage;
import com.minecolonies.autorecipes.network.RequestRecipeDetailsMessage;
import com.minecolonies.autorecipes.network.RequestTerminalDataMessage;
import com.minecolonies.autorecipes.network.TerminalBuildingsMessage;
import com.minecolonies.autorecipes.network.TerminalQueueStatusMessage;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class AutoRecipeNetwork {
    /**
     * Both sides send this string and compare it by exact equality, so a client and server connect
     * only when their strings match. Bump it whenever a message's wire format or the registration
     * order below changes.
     */
    private static final String PROTOCOL_VERSION = "38";
    /**
     * Null until init() runs; sendToPlayer and sendToServer dereference it without a check.
     */
    private static SimpleChannel channel;

    private AutoRecipeNetwork() {
    }

    public static void init() {
        // The channel is named auto_recipes:main. The first predicate decides which server
        // versions a client accepts and the second which client versions a server accepts; both
        // demand an exact match.
        channel = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(AutoRecipesMod.MOD_ID, "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals);

        // Discriminators are handed out by position, from 0 for the first registration to 19 for
        // the last. Inserting, removing or reordering a registration shifts every id after it.
        // Both sides must therefore register the same list in the same order, and the version
        // check catches a mismatch only if PROTOCOL_VERSION was changed too.
        int id = 0;
        // The Optional direction restricts where this type may travel; a message of this type
        // arriving the other way is not handled.
        channel.registerMessage(id++, OpenRemoteTeachingMessage.class, OpenRemoteTeachingMessage::encode,
            OpenRemoteTeachingMessage::decode, OpenRemoteTeachingMessage::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, AuthorizedOpenDoTeachingMessage.class,
            AuthorizedOpenDoTeachingMessage::encode, AuthorizedOpenDoTeachingMessage::decode,
            AuthorizedOpenDoTeachingMessage::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(id++, RequestTerminalDataMessage.class,
            RequestTerminalDataMessage::encode, RequestTerminalDataMessage::decode,
            RequestTerminalDataMessage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, TerminalBuildingsMessage.class,
            TerminalBuildingsMessage::encode, TerminalBuildingsMessage::decode,
            TerminalBuildingsMessage::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(id++, TerminalQueueStatusMessage.class,
            TerminalQueueStatusMessage::encode, TerminalQueueStatusMessage::decode,
            TerminalQueueStatusMessage::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(id++, CancelTerminalDataMessage.class,
            CancelTerminalDataMessage::encode, CancelTerminalDataMessage::decode,
            CancelTerminalDataMessage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, OpenRemoteBuildingMessage.class,
            OpenRemoteBuildingMessage::encode, OpenRemoteBuildingMessage::decode,
            OpenRemoteBuildingMessage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, AuthorizedOpenRemoteBuildingMessage.class,
            AuthorizedOpenRemoteBuildingMessage::encode, AuthorizedOpenRemoteBuildingMessage::decode,
            AuthorizedOpenRemoteBuildingMessage::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(id++, RequestNormalRecipesMessage.class,
            RequestNormalRecipesMessage::encode, RequestNormalRecipesMessage::decode,
            RequestNormalRecipesMessage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, NormalRecipeCandidatesMessage.class,
            NormalRecipeCandidatesMessage::encode, NormalRecipeCandidatesMessage::decode,
            NormalRecipeCandidatesMessage::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(id++, LearnNormalRecipesMessage.class,
            LearnNormalRecipesMessage::encode, LearnNormalRecipesMessage::decode,
            LearnNormalRecipesMessage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, LearnDoRecipesMessage.class,
            LearnDoRecipesMessage::encode, LearnDoRecipesMessage::decode,
            LearnDoRecipesMessage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, RequestDoRecipesMessage.class,
            RequestDoRecipesMessage::encode, RequestDoRecipesMessage::decode,
            RequestDoRecipesMessage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, DoRecipeCandidatesMessage.class,
            DoRecipeCandidatesMessage::encode, DoRecipeCandidatesMessage::decode,
            DoRecipeCandidatesMessage::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(id++, LearnDoRecipeCandidatesMessage.class,
            LearnDoRecipeCandidatesMessage::encode, LearnDoRecipeCandidatesMessage::decode,
            LearnDoRecipeCandidatesMessage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, RequestRecipeDetailsMessage.class,
            RequestRecipeDetailsMessage::encode, RequestRecipeDetailsMessage::decode,
            RequestRecipeDetailsMessage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, RecipeDetailsMessage.class,
            RecipeDetailsMessage::encode, RecipeDetailsMessage::decode,
            RecipeDetailsMessage::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(id++, ManageRecipeDetailMessage.class,
            ManageRecipeDetailMessage::encode, ManageRecipeDetailMessage::decode,
            ManageRecipeDetailMessage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, DismissTerminalRequestMessage.class,
            DismissTerminalRequestMessage::encode, DismissTerminalRequestMessage::decode,
            DismissTerminalRequestMessage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, DismissTerminalOutputsMessage.class,
            DismissTerminalOutputsMessage::encode, DismissTerminalOutputsMessage::decode,
            DismissTerminalOutputsMessage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * PacketDistributor.PLAYER targets exactly this player's connection. Call it on the logical
     * server with an instance of a class registered as client-bound in init(), since an
     * unregistered class has no discriminator to encode with.
     */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * The client-side counterpart to sendToPlayer; pass one of the server-bound types registered
     * in init().
     */
    public static void sendToServer(Object message) {
        channel.sendToServer(message);
    }
}
