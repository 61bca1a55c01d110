/*
 * Client-to-server packet that toggles or deletes one recipe row of a crafting module from the
 * recipe details view. The client sends the row's index and a signature string. execute checks
 * colony, MANAGE_HUTS permission, building and module, then locateRecipe finds the row whose
 * current recipe still matches that signature, trying the sent index first and then every row.
 * After a change the module's known-output data and the colony's terminal data are invalidated,
 * and fresh details are sent back so the client's view is replaced instead of patched.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.autorecipes.AutoRecipesMod;
import com.minecolonies.autorecipes.MineColoniesCompat;
import com.minecolonies.autorecipes.RemoteTeachingService;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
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
 * Applies one authorized management operation to a recipe row.
 *
 * @param dimension colony dimension
 * @param colonyId colony identifier
 * @param buildingPos building coordinates
 * @param moduleId crafting module runtime identifier
 * @param recipeIndex current row ordinal
 * @param signature row identity used for stale detection
 * @param operation requested operation
 */
public record ManageRecipeDetailMessage(ResourceLocation dimension, int colonyId, BlockPos buildingPos, int moduleId,
                                        int recipeIndex, String signature, Operation operation) {

    /**
     * Only two operations exist, and execute handles anything that is not DELETE as TOGGLE.
     */
    public enum Operation { TOGGLE, DELETE }

    /**
     * Field order is the wire format and must match decode exactly: dimension, colony id,
     * position, module id, row index, signature, then operation.
     */
    public static void encode(ManageRecipeDetailMessage message, FriendlyByteBuf buf) {
        buf.m_130085_(message.dimension);
        buf.writeInt(message.colonyId);
        buf.m_130064_(message.buildingPos);
        buf.writeInt(message.moduleId);
        buf.writeInt(message.recipeIndex);
        buf.m_130070_(message.signature);
        buf.m_130068_(message.operation);
    }

    public static ManageRecipeDetailMessage decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, which keeps these reads in step with encode.
        return new ManageRecipeDetailMessage(buf.m_130281_(), buf.readInt(), buf.m_130135_(), buf.readInt(),
                buf.readInt(), buf.m_130277_(), buf.m_130066_(Operation.class));
    }

    public static void handle(ManageRecipeDetailMessage message, Supplier<NetworkEvent.Context> context) {
        // Queued onto the main thread because execute changes module state; the sender is read
        // when the task runs.
        context.get().enqueueWork(() -> execute(message, context.get().getSender()));
        context.get().setPacketHandled(true);
    }

    private static void execute(ManageRecipeDetailMessage message, ServerPlayer player) {
        if (player == null) return;
        final ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, message.dimension);
        final IColony colony = IColonyManager.getInstance().getColonyByDimension(message.colonyId, dimensionKey);
        // A missing colony and a missing permission get the same red no_permission reply.
        if (colony == null || !colony.getPermissions().hasPermission(player, Action.MANAGE_HUTS)) {
            player.m_5661_(Component.m_237115_("message.auto_recipes.details.no_permission").m_130940_(ChatFormatting.RED), false);
            return;
        }
        final IRegisteredStructureManager buildingManager = MineColoniesCompat.getBuildingManager(colony);
        final IBuilding building = buildingManager == null ? null : buildingManager.getBuilding(message.buildingPos);
        // The module id is resolved against the live building, and any crafting module type is
        // accepted.
        if (building == null || !(building.getModule(message.moduleId) instanceof AbstractCraftingBuildingModule module)) {
            player.m_5661_(Component.m_237115_("message.auto_recipes.details.missing").m_130940_(ChatFormatting.RED), false);
            return;
        }

        // The row may have moved since the client built its view, so it is found by signature
        // instead of being trusted by index.
        final LocatedRecipe recipe = locateRecipe(module, message.recipeIndex, message.signature);
        if (recipe == null) {
            player.m_5661_(Component.m_237115_("message.auto_recipes.details.stale").m_130940_(ChatFormatting.YELLOW), false);
            // On a stale row nothing is changed, and fresh details are sent so the client redraws
            // with the current rows before the player tries again.
            RequestRecipeDetailsMessage.sendDetails(
                    new RequestRecipeDetailsMessage(message.dimension, message.colonyId, message.buildingPos), player);
            return;
        }

        if (message.operation == Operation.DELETE) {
            // Only recipes with no recipe source can be removed; others get a yellow notice and
            // stay, and the details are still resent at the end.
            if (recipe.storage().getRecipeSource() != null) {
                player.m_5661_(Component.m_237115_("message.auto_recipes.details.not_deletable").m_130940_(ChatFormatting.YELLOW), false);
            } else {
                // Removal uses the located token, so it removes the row whose signature matched
                // even if its index has shifted.
                module.removeRecipe(recipe.token());
                building.markDirty();
                // These are invalidated after the recipe list changes so that later terminal reads
                // rebuild from the current recipes.
                RemoteTeachingService.invalidateModuleKnownOutputs(module);
                RequestTerminalDataMessage.invalidateFor(colony);
                player.m_5661_(Component.m_237115_("message.auto_recipes.details.deleted").m_130940_(ChatFormatting.GREEN), false);
            }
        } else {
            // Toggling uses the located index, which can differ from the index the client sent: if
            // the client sent 3 but the matching row now sits at 2, row 2 is toggled.
            module.toggle(recipe.index());
            building.markDirty();
            RemoteTeachingService.invalidateModuleKnownOutputs(module);
            RequestTerminalDataMessage.invalidateFor(colony);
            final IToken<?> toggledToken = recipe.token();
            // The state is read back after the toggle, so the log shows the result and not the
            // request.
            final boolean nowDisabled = module.isDisabled(toggledToken);
            final IRecipeStorage toggledStorage = IColonyManager.getInstance().getRecipeManager().getRecipe(toggledToken);
            final String outputName = toggledStorage != null && !toggledStorage.getPrimaryOutput().m_41619_()
                    ? toggledStorage.getPrimaryOutput().m_41786_().getString() : "<none>";
            AutoRecipesMod.LOGGER.info(
                    "[auto_recipes/details] TOGGLE colony={} building={} module={} index={} token={} output={} nowDisabled={}",
                    colony.getID(), building.getID(), module.getProducer().getRuntimeID(), recipe.index(),
                    toggledToken, outputName, nowDisabled);
            player.m_5661_(Component.m_237115_("message.auto_recipes.details.toggled").m_130940_(ChatFormatting.GREEN), false);
        }
        // Both operations end here, so the client gets the current rows after a delete, a refused
        // delete or a toggle.
        RequestRecipeDetailsMessage.sendDetails(
                new RequestRecipeDetailsMessage(message.dimension, message.colonyId, message.buildingPos), player);
    }

    /**
     * Tries the sent index first, accepting it only when its signature still matches, then scans
     * every row from 0 and returns the first match, or null if none matches. Example: rows A, B, C
     * with the client holding index 2 for C; after A is deleted, C sits at 1, index 2 is out of
     * range, and the scan finds C at 1. If two rows share a signature, the row at the sent index
     * wins, otherwise the lowest index does.
     */
    private static LocatedRecipe locateRecipe(AbstractCraftingBuildingModule module, int index, String signature) {
        if (index >= 0 && index < module.getRecipes().size()) {
            final LocatedRecipe direct = locateAt(module, index);
            if (direct != null && RequestRecipeDetailsMessage.signature(direct.storage()).equals(signature)) return direct;
        }
        for (int i = 0; i < module.getRecipes().size(); i++) {
            final LocatedRecipe recipe = locateAt(module, i);
            if (recipe != null && RequestRecipeDetailsMessage.signature(recipe.storage()).equals(signature)) return recipe;
        }
        return null;
    }

    /**
     * Returns null when the token no longer resolves in the colony recipe manager, so such rows
     * never match a signature.
     */
    private static LocatedRecipe locateAt(AbstractCraftingBuildingModule module, int index) {
        final IToken<?> token = module.getRecipes().get(index);
        final IRecipeStorage storage = IColonyManager.getInstance().getRecipeManager().getRecipe(token);
        return storage == null ? null : new LocatedRecipe(token, storage, index);
    }

    private record LocatedRecipe(IToken<?> token, IRecipeStorage storage, int index) {
    }
}
