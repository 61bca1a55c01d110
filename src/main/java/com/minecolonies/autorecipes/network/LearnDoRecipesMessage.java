/*
 * Client-to-server packet that teaches the DO recipes of one crafting module in a colony building
 * from the remote terminal. encode and decode carry dimension, colony id, building position and
 * module id in one fixed order, and handle defers the work to the main thread. learn resolves the
 * colony by id and dimension, requires MANAGE_HUTS, and checks that the module is an
 * AbstractDOCraftingBuildingModule. It then passes the work to RemoteTeachingService and always
 * schedules a terminal data refresh for the player.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.autorecipes.MineColoniesCompat;
import com.minecolonies.autorecipes.RemoteTeachingService;
import com.minecolonies.core.colony.buildings.modules.AbstractDOCraftingBuildingModule;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

/**
 * Teaches the DO recipes of one building module from the remote terminal.
 */
public record LearnDoRecipesMessage(ResourceLocation dimension, int colonyId, BlockPos buildingPos, int moduleId) {

    /**
     * Encodes the message payload.
     *
     * @param message the message to encode
     * @param buf the destination buffer
     */
    public static void encode(LearnDoRecipesMessage message, FriendlyByteBuf buf) {
        // Field order here is the wire format: decode reads the same four values in exactly this
        // order, so adding or reordering a field means changing both methods.
        buf.m_130085_(message.dimension);
        buf.writeInt(message.colonyId);
        buf.m_130064_(message.buildingPos);
        buf.writeInt(message.moduleId);
    }

    /**
     * Decodes the message payload.
     *
     * @param buf the source buffer
     * @return the decoded message
     */
    public static LearnDoRecipesMessage decode(FriendlyByteBuf buf) {
        // Constructor arguments are evaluated left to right, which keeps these reads aligned with
        // the writes in encode.
        return new LearnDoRecipesMessage(buf.m_130281_(), buf.readInt(), buf.m_130135_(), buf.readInt());
    }

    /**
     * Handles the packet on the receiving side.
     *
     * @param message the received message
     * @param context the packet context
     */
    public static void handle(LearnDoRecipesMessage message, Supplier<NetworkEvent.Context> context) {
        // The handler is entered off the main thread, so the colony work is queued; the sender is
        // read inside the lambda, when the queued task runs.
        context.get().enqueueWork(() -> learn(message, context.get().getSender()));
        context.get().setPacketHandled(true);
    }

    /**
     * Each failure path sends the player a translatable chat message and returns before anything
     * changes. The checks run colony, permission, building, then module, so the first one that
     * fails decides which message is shown.
     */
    private static void learn(LearnDoRecipesMessage message, ServerPlayer player) {
        if (player == null) {
            return;
        }
        // The client sends only a ResourceLocation, so it is turned into a dimension key here,
        // because colonies are looked up per dimension.
        final ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, message.dimension);
        final IColony colony = IColonyManager.getInstance().getColonyByDimension(message.colonyId, dimensionKey);
        if (colony == null) {
            player.m_5661_(Component.m_237115_("message.auto_recipes.remote_teach.colony_missing"), false);
            return;
        }
        if (!colony.getPermissions().hasPermission(player, Action.MANAGE_HUTS)) {
            player.m_5661_(Component.m_237115_("message.auto_recipes.remote_teach.no_permission"), false);
            return;
        }

        final IRegisteredStructureManager buildingManager = MineColoniesCompat.getBuildingManager(colony);
        final IBuilding building = buildingManager == null
                ? null : buildingManager.getBuilding(message.buildingPos);
        // The pattern binds module only when the id resolves to a DO crafting module; a missing
        // building, a missing module or any other module type all give the same module_missing
        // reply.
        if (building == null
                || !(building.getModule(message.moduleId) instanceof AbstractDOCraftingBuildingModule module)) {
            player.m_5661_(Component.m_237115_("message.auto_recipes.remote_teach.module_missing"), false);
            return;
        }

        // learned counts the recipes taught. Above zero, the colony's cached terminal data is
        // invalidated so the refresh below picks up the new recipes; zero or less tells the player
        // nothing was learned, and the refresh is still enqueued.
        final int learned = RemoteTeachingService.learnDoRecipesForTerminal(
                player, colony, buildingManager, building, module);
        if (learned > 0) {
            RequestTerminalDataMessage.invalidateFor(colony);
        }
        if (learned <= 0) {
            player.m_5661_(Component.m_237115_("message.auto_recipes.do_recipe_none"), false);
        }
        // Refresh the terminal data through the on-demand scheduler.
        TerminalOnDemandScheduler.enqueue(
                player, RequestTerminalDataMessage.vanillaEquipmentOnlyFor(player), true);
    }
}
