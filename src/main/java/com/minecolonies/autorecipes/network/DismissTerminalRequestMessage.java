/*
 * Records, per player, which outputs of a colony building the player has dismissed from the
 * terminal, in one DismissedRecipeData store reached through the server's m_129783_ level.
 * Single-output packets and DismissTerminalOutputsMessage both end in dismissOutputs, which checks
 * MANAGE_HUTS permission and that a building exists at the position before adding keys.
 * isDismissed answers lookups with the same key format, while clearFor and clearAll remove one
 * player's keys or every key.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.autorecipes.MineColoniesCompat;
import com.minecolonies.autorecipes.RemoteTeachingService;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public record DismissTerminalRequestMessage(ResourceLocation dimension, int colonyId, BlockPos buildingPos, ItemStack output) {
    private static final int MAX_DISMISSED = 8192;

    public static void encode(DismissTerminalRequestMessage message, FriendlyByteBuf buf) {
        buf.m_130085_(message.dimension);
        buf.writeInt(message.colonyId);
        buf.m_130064_(message.buildingPos);
        buf.m_130055_(message.output);
    }

    public static DismissTerminalRequestMessage decode(FriendlyByteBuf buf) {
        return new DismissTerminalRequestMessage(buf.m_130281_(), buf.readInt(), buf.m_130135_(), buf.m_130267_());
    }

    public static void handle(DismissTerminalRequestMessage message, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> dismiss(message, context.get().getSender()));
        context.get().setPacketHandled(true);
    }

    /**
     * Builds the same key as dismissOutputs, so a lookup matches only when player, dimension,
     * colony id, position and stack signature all agree; a missing store or a null or m_41619_
     * stack gives false.
     */
    public static boolean isDismissed(ServerPlayer player, Level world, ResourceLocation dimension, int colonyId, BlockPos buildingPos, ItemStack output) {
        if (player == null || output == null || output.m_41619_()) {
            return false;
        }
        DismissedRecipeData data = dataFor(world);
        return data != null && data.contains(key(player.m_20148_(), dimension, colonyId, buildingPos, output));
    }

    static void clearFor(UUID playerId) {
        ServerLevel overworld = overworld();
        if (playerId == null || overworld == null) {
            return;
        }
        // Every key starts with the player id followed by '|', so this prefix removes all of that
        // player's dismissals across colonies and buildings.
        DismissedRecipeData.get(overworld).removePlayer(playerId + "|");
    }

    static void clearAll() {
        ServerLevel overworld = overworld();
        if (overworld != null) {
            DismissedRecipeData.get(overworld).clearAll();
        }
    }

    private static void dismiss(DismissTerminalRequestMessage message, ServerPlayer player) {
        // Set.of rejects null, so a null output has to be filtered out before it is wrapped in a
        // one-element set.
        if (message.output == null || message.output.m_41619_()) {
            return;
        }
        dismissOutputs(player, message.dimension, message.colonyId, message.buildingPos, Set.of(message.output));
    }

    static void dismissOutputs(ServerPlayer player, ResourceLocation dimension, int colonyId, BlockPos buildingPos, Collection<ItemStack> outputs) {
        // Nothing is stored unless the player passes isAuthorized; an empty collection also
        // returns early, so no invalidation happens.
        if (!isAuthorized(player, dimension, colonyId, buildingPos) || outputs == null || outputs.isEmpty()) {
            return;
        }
        DismissedRecipeData data = dataFor(player.m_9236_());
        if (data == null) {
            return;
        }
        // Reset the whole store rather than let it grow past the cap
        if (data.size() + outputs.size() > MAX_DISMISSED) {
            // For example 8190 stored keys plus 3 outputs gives 8193, over 8192, so every player's
            // dismissals are erased and only the 3 new keys remain; the check counts outputs
            // before null or m_41619_ stacks are skipped.
            data.clearAll();
        }

        for (ItemStack output : outputs) {
            if (output == null || output.m_41619_()) {
                continue;
            }
            data.add(key(player.m_20148_(), dimension, colonyId, buildingPos, output));
        }
        // Runs once after all keys are added, for the colony's dimension and id rather than per
        // building.
        RequestTerminalDataMessage.invalidateFor(dimension, colonyId);
    }

    private static boolean isAuthorized(ServerPlayer player, ResourceLocation dimension, int colonyId, BlockPos buildingPos) {
        if (player == null || dimension == null || buildingPos == null) {
            return false;
        }
        ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, dimension);
        IColony colony = IColonyManager.getInstance().getColonyByDimension(colonyId, dimensionKey);
        if (colony == null || !colony.getPermissions().hasPermission(player, Action.MANAGE_HUTS)) {
            return false;
        }
        IRegisteredStructureManager buildingManager = MineColoniesCompat.getBuildingManager(colony);
        // Authorization also needs a building registered at buildingPos; a null building manager
        // counts as not authorized.
        return buildingManager != null && buildingManager.getBuilding(buildingPos) != null;
    }

    private static DismissedRecipeData dataFor(Level world) {
        ServerLevel overworld = overworldFrom(world);
        return overworld == null ? null : DismissedRecipeData.get(overworld);
    }

    private static ServerLevel overworldFrom(Level world) {
        // Only a server level with a non-null m_7654_ yields a store; any other level gives null
        // and callers then do nothing.
        if (world instanceof ServerLevel serverLevel && serverLevel.m_7654_() != null) {
            return serverLevel.m_7654_().m_129783_();
        }
        return null;
    }

    private static ServerLevel overworld() {
        return ServerLifecycleHooks.getCurrentServer() != null
                ? ServerLifecycleHooks.getCurrentServer().m_129783_()
                : null;
    }

    private static String key(UUID playerId, ResourceLocation dimension, int colonyId, BlockPos buildingPos, ItemStack output) {
        // Key layout is player id, dimension, colony id, packed position from m_121878_ and the
        // stack signature, joined by '|'; removePlayer relies on the player id coming first.
        return playerId + "|" + dimension + "|" + colonyId + "|" + buildingPos.m_121878_() + "|" + RemoteTeachingService.stackSignature(output);
    }
}
