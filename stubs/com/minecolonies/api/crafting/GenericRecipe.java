// Stand-in for MineColonies' GenericRecipe: a plain IGenericRecipe, built from parts or from a storage.
package com.minecolonies.api.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public record GenericRecipe(ResourceLocation getRecipeId, ItemStack getPrimaryOutput, List<ItemStack> getAllMultiOutputs,
        List<ItemStack> getAdditionalOutputs, List<List<ItemStack>> getInputs, int getGridSize, Block getIntermediate,
        ResourceLocation getLootTable, IToolType getRequiredTool) implements IGenericRecipe {

    public static Builder builder() { return new Builder(); }

    /** A builder filled from a storage: each input is one slot of one stack. */
    public static Builder builder(IRecipeStorage storage) {
        Builder builder = new Builder();
        builder.recipeId = storage.getRecipeSource();
        builder.primaryOutput = storage.getPrimaryOutput();
        builder.multiOutputs = new ArrayList<>(storage.getAlternateOutputs());
        builder.multiOutputs.add(0, storage.getPrimaryOutput());
        builder.additionalOutputs = storage.getSecondaryOutputs();
        for (ItemStorage input : storage.getCleanedInput()) {
            ItemStack stack = input.getItemStack().m_41777_();
            stack.m_41764_(input.getAmount());
            builder.inputs.add(List.of(stack));
        }
        builder.gridSize = storage.getGridSize();
        builder.intermediate = storage.getIntermediate();
        builder.lootTable = storage.getLootTable();
        builder.requiredTool = storage.getRequiredTool();
        return builder;
    }

    public static final class Builder {
        private ResourceLocation recipeId;
        private ItemStack primaryOutput = ItemStack.f_41583_;
        private List<ItemStack> multiOutputs = new ArrayList<>();
        private List<ItemStack> additionalOutputs = new ArrayList<>();
        private List<List<ItemStack>> inputs = new ArrayList<>();
        private int gridSize = 3;
        private Block intermediate = Blocks.f_50016_;
        private ResourceLocation lootTable;
        private IToolType requiredTool;

        public Builder withRecipeId(ResourceLocation id) {
            this.recipeId = id;
            return this;
        }

        public Builder withOutput(ItemStack output) {
            this.primaryOutput = output;
            this.multiOutputs = new ArrayList<>(List.of(output));
            return this;
        }

        public Builder withInputs(List<List<ItemStack>> inputs) {
            this.inputs = new ArrayList<>(inputs);
            return this;
        }

        public Builder withGridSize(int gridSize) {
            this.gridSize = gridSize;
            return this;
        }

        public GenericRecipe build() {
            return new GenericRecipe(recipeId, primaryOutput, List.copyOf(multiOutputs), List.copyOf(additionalOutputs),
                List.copyOf(inputs), gridSize, intermediate, lootTable, requiredTool);
        }
    }
}
