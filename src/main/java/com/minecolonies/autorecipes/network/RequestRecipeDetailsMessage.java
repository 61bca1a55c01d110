/*
 * Answers a client's request for the recipes a building's crafting modules already hold, split
 * into two columns. handle defers the work to the server's work queue, and sendDetails checks the
 * colony, the player's permission and the building, replying with empty lists on failure. DO
 * modules fill the custom column and all others the normal column, each capped at 1024 entries.
 * toEntry turns each stored recipe into a RecipeDetailEntry, using signature to build an
 * order-independent key.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.MineColoniesCompat;
import com.minecolonies.core.colony.buildings.modules.AbstractDOCraftingBuildingModule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public record RequestRecipeDetailsMessage(ResourceLocation dimension, int colonyId, BlockPos buildingPos) {
    /**
     * Applied separately to each column, so a full normal column does not stop custom entries from
     * being collected.
     */
    private static final int MAX_RECIPES_PER_COLUMN = 1024;

    /**
     * Field order must match decode.
     */
    public static void encode(final RequestRecipeDetailsMessage message, final FriendlyByteBuf buf) {
        buf.m_130085_(message.dimension);
        buf.writeInt(message.colonyId);
        buf.m_130064_(message.buildingPos);
    }

    public static RequestRecipeDetailsMessage decode(final FriendlyByteBuf buf) {
        return new RequestRecipeDetailsMessage(buf.m_130281_(), buf.readInt(), buf.m_130135_());
    }

    public static void handle(final RequestRecipeDetailsMessage message, final Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> sendDetails(message, context.get().getSender()));
        context.get().setPacketHandled(true);
    }

    static void sendDetails(final RequestRecipeDetailsMessage message, final ServerPlayer player) {
        if (player == null) {
            return;
        }

        final ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, message.dimension);
        final IColony colony = IColonyManager.getInstance().getColonyByDimension(message.colonyId, dimensionKey);
        if (colony == null || !colony.getPermissions().hasPermission(player, Action.MANAGE_HUTS)) {
            AutoRecipeNetwork.sendToPlayer(new RecipeDetailsMessage(message.dimension, message.colonyId, message.buildingPos, List.of(), List.of()), player);
            return;
        }

        final IRegisteredStructureManager buildingManager = MineColoniesCompat.getBuildingManager(colony);
        final IBuilding building = buildingManager == null ? null : buildingManager.getBuilding(message.buildingPos);
        if (building == null) {
            AutoRecipeNetwork.sendToPlayer(new RecipeDetailsMessage(message.dimension, message.colonyId, message.buildingPos, List.of(), List.of()), player);
            return;
        }

        final List<RecipeDetailEntry> normal = new ArrayList<>();
        final List<RecipeDetailEntry> custom = new ArrayList<>();
        for (final ICraftingBuildingModule module : building.getModulesByType(ICraftingBuildingModule.class)) {
            final boolean doModule = module instanceof AbstractDOCraftingBuildingModule;
            final List<RecipeDetailEntry> target = doModule ? custom : normal;
            // Skips the whole module once its column is full; the loop condition below also stops
            // partway through a module.
            if (target.size() >= MAX_RECIPES_PER_COLUMN) {
                continue;
            }

            // The index passed on is the position in the module's own recipe list, counting
            // skipped entries, so it stays aligned with that list.
            for (int index = 0; index < module.getRecipes().size() && target.size() < MAX_RECIPES_PER_COLUMN; index++) {
                final IToken<?> token = module.getRecipes().get(index);
                // Tokens that no longer resolve, or whose primary output is empty, are left out.
                final IRecipeStorage storage = IColonyManager.getInstance().getRecipeManager().getRecipe(token);
                if (storage == null || storage.getPrimaryOutput().m_41619_()) {
                    continue;
                }

                target.add(toEntry(module, token, storage, index));
            }
        }

        AutoRecipeNetwork.sendToPlayer(new RecipeDetailsMessage(message.dimension, message.colonyId, message.buildingPos, normal, custom), player);
    }

    /**
     * Display outputs come from the recipe type, with empty stacks dropped; the primary output is
     * the fallback when none remain. Input counts come from the stored amount rather than the
     * stack.
     */
    static RecipeDetailEntry toEntry(final ICraftingBuildingModule module, final IToken<?> token, final IRecipeStorage storage, final int recipeIndex) {
        final List<ItemStack> outputs = new ArrayList<>();
        for (ItemStack output : storage.getRecipeType().getOutputDisplayStacks()) {
            if (output != null && !output.m_41619_()) {
                outputs.add(output.m_41777_());
            }
        }

        if (outputs.isEmpty()) {
            outputs.add(storage.getPrimaryOutput().m_41777_());
        }

        final List<ItemStack> inputs = new ArrayList<>();
        for (final ItemStorage input : storage.getInput()) {
            if (input.getItemStack().m_41619_()) {
                continue;
            }

            final ItemStack stack = input.getItemStack().m_41777_();
            // Clamps the count to at least 1, so an input stored with amount 0 shows as a count of
            // 1.
            stack.m_41764_(Math.max(1, input.getAmount()));
            inputs.add(stack);
        }

        // The fifth argument is true exactly when the recipe has no source, which also makes the
        // source string empty.
        return new RecipeDetailEntry(
            signature(storage),
            module.getProducer().getRuntimeID(),
            recipeIndex,
            module.isDisabled(token),
            storage.getRecipeSource() == null,
            storage.getPrimaryOutput().m_41777_(),
            outputs,
            inputs,
            storage.getRecipeSource() == null ? "" : storage.getRecipeSource().toString());
    }

    /**
     * Each cleaned input becomes its signature, then "x", then its amount. These are sorted and
     * joined with "+", then prefixed with the output signature and "<-". For example, inputs Bx1
     * and Ax2 give "O<-Ax2+Bx1" whatever order they are stored in.
     */
    static String signature(final IRecipeStorage storage) {
        final List<String> inputs = new ArrayList<>();
        for (final ItemStorage input : storage.getCleanedInput()) {
            inputs.add(stackSignature(input.getItemStack()) + "x" + input.getAmount());
        }

        inputs.sort(String::compareTo);
        return stackSignature(storage.getPrimaryOutput()) + "<-" + String.join("+", inputs);
    }

    /**
     * Joins the item's registry key with two further stack values, separated by "#", so stacks of
     * the same item that differ in those values get different signatures.
     */
    private static String stackSignature(final ItemStack stack) {
        return ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + "#" + stack.m_41773_() + "#" + stack.m_41783_();
    }
}
