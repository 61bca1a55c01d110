/*
 * Serves a client's request to open a colony building's crafting-teaching screen from a distance.
 * encode writes the record's fields and decode reads them back in the same order. handle defers
 * openRemoteTeaching to the server work queue. That method resolves, in turn, the colony, the
 * player's permission, the building and the crafting module, and reports each failure to the
 * player as a translated chat message. A request flagged for Domum Ornamentum is answered with an
 * AuthorizedOpenDoTeachingMessage to the same player; any other request opens a furnace, brewing
 * or grid crafting container, chosen by what the module can learn.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.crafting.ModCraftingTypes;
import com.minecolonies.api.crafting.registry.CraftingType;
import com.minecolonies.api.inventory.container.ContainerCrafting;
import com.minecolonies.api.inventory.container.ContainerCraftingBrewingstand;
import com.minecolonies.api.inventory.container.ContainerCraftingFurnace;
import com.minecolonies.api.util.MessageUtils;
import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.AutoRecipesMod;
import com.minecolonies.autorecipes.MineColoniesCompat;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import com.minecolonies.core.colony.buildings.modules.AbstractDOCraftingBuildingModule;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

public record OpenRemoteTeachingMessage(UUID offerId, ResourceLocation dimension, int colonyId, BlockPos buildingPos,
                                       int moduleId, boolean domumOrnamentum) {
    /**
     * Writes the six components in declaration order; decode must read them in exactly this
     * sequence, so adding or reordering a component means changing both methods together.
     */
    public static void encode(OpenRemoteTeachingMessage message, FriendlyByteBuf buf) {
        buf.m_130077_(message.offerId);
        buf.m_130085_(message.dimension);
        buf.writeInt(message.colonyId);
        buf.m_130064_(message.buildingPos);
        buf.writeInt(message.moduleId);
        buf.writeBoolean(message.domumOrnamentum);
    }

    public static OpenRemoteTeachingMessage decode(FriendlyByteBuf buf) {
        return new OpenRemoteTeachingMessage(buf.m_130259_(), buf.m_130281_(), buf.readInt(), buf.m_130135_(), buf.readInt(), buf.readBoolean());
    }

    /**
     * Queues the work for the server's main thread rather than touching colony state on the
     * network thread. The sender is read when the queued task runs, not when the packet arrives.
     */
    public static void handle(OpenRemoteTeachingMessage message, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> openRemoteTeaching(message, context.get().getSender()));
        context.get().setPacketHandled(true);
    }

    private static void openRemoteTeaching(OpenRemoteTeachingMessage message, ServerPlayer player) {
        // A null sender leaves nobody to reply to, so the request is dropped without a message.
        if (player == null) {
            return;
        }
        // Rebuilds the dimension key from the sent location so that the colony id is resolved
        // within that dimension.
        ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, message.dimension);
        IColony colony = IColonyManager.getInstance().getColonyByDimension(message.colonyId, dimensionKey);
        if (colony == null) {
            MessageUtils.format(Component.m_237115_("message.auto_recipes.remote_teach.colony_missing")).sendTo(player);
            return;
        }
        // Permission is checked before any building or module is looked up, so a player without
        // MANAGE_HUTS only gets the no_permission message.
        if (!colony.getPermissions().hasPermission(player, Action.MANAGE_HUTS)) {
            MessageUtils.format(Component.m_237115_("message.auto_recipes.remote_teach.no_permission")).sendTo(player);
            return;
        }
        IRegisteredStructureManager buildingManager = MineColoniesCompat.getBuildingManager(colony);
        // A missing building manager is handled like a missing building and ends in the
        // module_missing message.
        IBuilding building = buildingManager == null ? null : buildingManager.getBuilding(message.buildingPos);
        // The module id must resolve to a crafting module on that building; the pattern binding
        // hands the typed module to the later steps.
        if (building == null || !(building.getModule(message.moduleId) instanceof AbstractCraftingBuildingModule module)) {
            MessageUtils.format(Component.m_237115_("message.auto_recipes.remote_teach.module_missing")).sendTo(player);
            return;
        }
        if (message.domumOrnamentum) {
            // The flag comes from the client, so the server confirms that the module really is a
            // Domum Ornamentum crafting module before telling the client to open its screen.
            if (!(module instanceof AbstractDOCraftingBuildingModule)) {
                MessageUtils.format(Component.m_237115_("message.auto_recipes.remote_teach.not_do_module")).sendTo(player);
                return;
            }
            // Domum Ornamentum teaching is opened on the client side
            AutoRecipeNetwork.sendToPlayer(new AuthorizedOpenDoTeachingMessage(message.offerId, message.dimension, message.colonyId,
                    message.buildingPos, message.moduleId), player);
            return;
        }
        openVanillaTeachingContainer(player, building, module);
    }

    /**
     * Takes the first container type the module can learn, checked as smelting, then brewing, then
     * small or large grid crafting. A module that could learn both smelting and crafting therefore
     * gets the furnace container. Each branch sends extra open data built from the building
     * position and the producer's runtime id, which the client container has to read in the same
     * order.
     */
    private static void openVanillaTeachingContainer(ServerPlayer player, IBuilding building, AbstractCraftingBuildingModule module) {
        if (module.canLearn(ModCraftingTypes.SMELTING.get())) {
            NetworkHooks.openScreen(player, new MenuProvider() {
                @NotNull
                @Override
                public Component m_5446_() {
                    return Component.m_237113_("Furnace Crafting GUI");
                }

                @NotNull
                @Override
                public AbstractContainerMenu m_7208_(int i, @NotNull Inventory inventory, @NotNull Player inventoryPlayer) {
                    return new ContainerCraftingFurnace(i, inventory, building.getID(), module.getProducer().getRuntimeID());
                }
            }, buffer -> new FriendlyByteBuf(buffer.m_130064_(building.getID()).writeInt(module.getProducer().getRuntimeID())));
        } else if (module.canLearn(ModCraftingTypes.BREWING.get())) {
            NetworkHooks.openScreen(player, new MenuProvider() {
                @NotNull
                @Override
                public Component m_5446_() {
                    return Component.m_237113_("Brewing Crafting GUI");
                }

                @NotNull
                @Override
                public AbstractContainerMenu m_7208_(int i, @NotNull Inventory inventory, @NotNull Player inventoryPlayer) {
                    return new ContainerCraftingBrewingstand(i, inventory, building.getID(), module.getProducer().getRuntimeID());
                }
            }, buffer -> new FriendlyByteBuf(buffer.m_130064_(building.getID()).writeInt(module.getProducer().getRuntimeID())));
        } else if (module.canLearn(ModCraftingTypes.SMALL_CRAFTING.get()) || module.canLearn(ModCraftingTypes.LARGE_CRAFTING.get())) {
            NetworkHooks.openScreen(player, new MenuProvider() {
                @NotNull
                @Override
                public Component m_5446_() {
                    return Component.m_237113_("Crafting GUI");
                }

                @NotNull
                @Override
                public AbstractContainerMenu m_7208_(int i, @NotNull Inventory inventory, @NotNull Player inventoryPlayer) {
                    // The large-crafting flag picks the grid size and is written first in the
                    // extra data, ahead of the position and the runtime id.
                    return new ContainerCrafting(i, inventory, module.canLearn(ModCraftingTypes.LARGE_CRAFTING.get()), building.getID(),
                            module.getProducer().getRuntimeID());
                }
            }, buffer -> new FriendlyByteBuf(buffer.writeBoolean(module.canLearn(ModCraftingTypes.LARGE_CRAFTING.get())))
                    .m_130064_(building.getID())
                    .writeInt(module.getProducer().getRuntimeID()));
        } else {
            // A module matching none of these types only produces a log line; no screen opens and
            // no chat message is sent.
            AutoRecipesMod.LOGGER.info("[auto_recipes/remote] Refused remote teaching open: module has no vanilla teaching container building={} module={}",
                    building.getID(), module.getProducer().key);
        }
    }
}
