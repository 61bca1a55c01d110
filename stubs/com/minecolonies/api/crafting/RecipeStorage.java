// Stand-in for MineColonies' RecipeStorage: inputs, primary/alternate/secondary outputs and a recipe source; crafts by taking the inputs from item handlers and putting the outputs in.
package com.minecolonies.api.crafting;

import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.colony.requestsystem.token.StandardToken;
import com.minecolonies.api.util.ItemStackUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.items.IItemHandler;

public class RecipeStorage implements IRecipeStorage {
    public static final LootContextParamSet recipeLootParameters =
        new LootContextParamSet(Set.of(LootContextParams.f_81460_, LootContextParams.f_81455_, LootContextParams.f_81463_));

    private final IToken<?> token = new StandardToken(UUID.randomUUID());
    private final ResourceLocation recipeSource;
    private final List<ItemStorage> input;
    private final ItemStack primaryOutput;
    private final List<ItemStack> alternateOutputs;
    private final List<ItemStack> secondaryOutputs;
    private final int gridSize;
    private final Block intermediate;
    private final ResourceLocation recipeType;
    private final ResourceLocation lootTable;
    private final IToolType requiredTool;

    private RecipeStorage(Builder b) {
        this.recipeSource = b.recipeId;
        this.input = List.copyOf(b.inputs);
        this.primaryOutput = b.primaryOutput;
        this.alternateOutputs = List.copyOf(b.alternateOutputs);
        this.secondaryOutputs = List.copyOf(b.secondaryOutputs);
        this.gridSize = b.gridSize;
        this.intermediate = b.intermediate == null ? Blocks.f_50016_ : b.intermediate;
        this.recipeType = b.recipeType;
        this.lootTable = b.lootTable;
        this.requiredTool = b.requiredTool;
    }

    public static Builder builder() { return new Builder(); }

    @Override public IToken<?> getToken() { return token; }

    @Override public List<ItemStorage> getInput() { return input; }

    /** The inputs with equal stacks merged and their amounts added. */
    @Override public List<ItemStorage> getCleanedInput() {
        List<ItemStorage> cleaned = new ArrayList<>();
        for (ItemStorage storage : input) {
            int found = -1;
            for (int i = 0; i < cleaned.size(); i++) {
                if (ItemStackUtils.compareItemStacksIgnoreStackSize(cleaned.get(i).getItemStack(), storage.getItemStack())) {
                    found = i;
                }
            }
            if (found < 0) {
                cleaned.add(storage);
            } else {
                cleaned.set(found, new ItemStorage(cleaned.get(found).getItemStack(), cleaned.get(found).getAmount() + storage.getAmount()));
            }
        }
        return cleaned;
    }

    @Override public ItemStack getPrimaryOutput() { return primaryOutput; }

    @Override public List<ItemStack> getAlternateOutputs() { return alternateOutputs; }

    @Override public List<ItemStack> getSecondaryOutputs() { return secondaryOutputs; }

    @Override public int getGridSize() { return gridSize; }

    @Override public Block getIntermediate() { return intermediate; }

    @Override public ResourceLocation getRecipeSource() { return recipeSource; }

    @Override public AbstractRecipeType<IRecipeStorage> getRecipeType() {
        return ModRecipeTypes.MULTI_OUTPUT_ID.equals(recipeType) ? new MultiOutputRecipe(this) : new ClassicRecipe(this);
    }

    @Override public ResourceLocation getLootTable() { return lootTable; }

    @Override public IToolType getRequiredTool() { return requiredTool; }

    /** The classic recipe making the first output that passes, from the same inputs. */
    @Override public RecipeStorage getClassicForMultiOutput(Predicate<ItemStack> predicate) {
        List<ItemStack> outputs = new ArrayList<>(List.of(primaryOutput));
        outputs.addAll(alternateOutputs);
        for (ItemStack output : outputs) {
            if (predicate.test(output)) {
                return builder().withRecipeId(recipeSource).withInputs(input).withPrimaryOutput(output)
                    .withGridSize(gridSize).withIntermediate(intermediate).build();
            }
        }
        return null;
    }

    @Override public boolean canFullFillRecipe(int qty, List<IItemHandler> handlers) {
        for (ItemStorage needed : getCleanedInput()) {
            if (count(handlers, needed.getItemStack()) < needed.getAmount() * qty) {
                return false;
            }
        }
        return true;
    }

    /**
     * The loot context is ignored here, so no loot table is rolled; MineColonies' RecipeStorage
     * adds the loot table's drops to the secondary results.
     */
    @Override public List<ItemStack> fullfillRecipeAndCopy(LootParams context, List<IItemHandler> handlers, boolean doFulfill) {
        return fulfill(handlers, doFulfill);
    }

    @Override public List<ItemStack> fullfillRecipeAndCopy(Level level, List<IItemHandler> handlers, boolean doFulfill) {
        return fulfill(handlers, doFulfill);
    }

    /** Null when an input is missing; else the inputs are taken, the outputs put in, and copies of the outputs returned. */
    private List<ItemStack> fulfill(List<IItemHandler> handlers, boolean doFulfill) {
        if (!canFullFillRecipe(1, handlers)) {
            return null;
        }
        List<ItemStack> results = new ArrayList<>();
        results.add(primaryOutput.m_41777_());
        secondaryOutputs.forEach(stack -> results.add(stack.m_41777_()));
        if (!doFulfill) {
            return results;
        }
        for (ItemStorage needed : getCleanedInput()) {
            int remaining = needed.getAmount();
            for (IItemHandler handler : handlers) {
                for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
                    if (ItemStackUtils.compareItemStacksIgnoreStackSize(handler.getStackInSlot(slot), needed.getItemStack())) {
                        remaining -= handler.extractItem(slot, remaining, false).m_41613_();
                    }
                }
            }
        }
        for (ItemStack result : results) {
            ItemStack rest = result.m_41777_();
            for (IItemHandler handler : handlers) {
                for (int slot = 0; slot < handler.getSlots() && !rest.m_41619_(); slot++) {
                    rest = handler.insertItem(slot, rest, false);
                }
            }
        }
        return results;
    }

    private static int count(List<IItemHandler> handlers, ItemStack wanted) {
        int total = 0;
        for (IItemHandler handler : handlers) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                if (ItemStackUtils.compareItemStacksIgnoreStackSize(handler.getStackInSlot(slot), wanted)) {
                    total += handler.getStackInSlot(slot).m_41613_();
                }
            }
        }
        return total;
    }

    /** Equal when inputs, outputs, grid, intermediate and type agree; the token and source do not count. */
    @Override public boolean equals(Object o) {
        if (!(o instanceof RecipeStorage other)) {
            return false;
        }
        return gridSize == other.gridSize && intermediate == other.intermediate && Objects.equals(recipeType, other.recipeType)
            && key(List.of(primaryOutput)).equals(key(List.of(other.primaryOutput)))
            && key(alternateOutputs).equals(key(other.alternateOutputs))
            && key(secondaryOutputs).equals(key(other.secondaryOutputs))
            && inputKey(getCleanedInput()).equals(inputKey(other.getCleanedInput()));
    }

    @Override public int hashCode() { return Objects.hash(key(List.of(primaryOutput)), inputKey(getCleanedInput())); }

    private static List<String> key(List<ItemStack> stacks) {
        return stacks.stream().map(s -> s.m_41720_() + "#" + s.m_41613_() + "#" + s.m_41783_()).toList();
    }

    private static List<String> inputKey(List<ItemStorage> inputs) {
        return inputs.stream().map(s -> s.getItemStack().m_41720_() + "#" + s.getItemStack().m_41783_() + "x" + s.getAmount()).sorted().toList();
    }

    @Override public String toString() { return primaryOutput + " <- " + input; }

    public static final class Builder {
        private ResourceLocation recipeId;
        private List<ItemStorage> inputs = List.of();
        private ItemStack primaryOutput = ItemStack.f_41583_;
        private List<ItemStack> alternateOutputs = List.of();
        private List<ItemStack> secondaryOutputs = List.of();
        private int gridSize = 3;
        private Block intermediate;
        private ResourceLocation recipeType = ModRecipeTypes.CLASSIC_ID;
        private ResourceLocation lootTable;
        private IToolType requiredTool;

        public Builder withRecipeId(ResourceLocation id) {
            this.recipeId = id;
            return this;
        }

        public Builder withInputs(List<ItemStorage> inputs) {
            this.inputs = inputs;
            return this;
        }

        public Builder withPrimaryOutput(ItemStack output) {
            this.primaryOutput = output;
            return this;
        }

        public Builder withAlternateOutputs(List<ItemStack> outputs) {
            this.alternateOutputs = outputs;
            return this;
        }

        public Builder withSecondaryOutputs(List<ItemStack> outputs) {
            this.secondaryOutputs = outputs;
            return this;
        }

        public Builder withGridSize(int gridSize) {
            this.gridSize = gridSize;
            return this;
        }

        public Builder withIntermediate(Block intermediate) {
            this.intermediate = intermediate;
            return this;
        }

        public Builder withRecipeType(ResourceLocation type) {
            this.recipeType = type;
            return this;
        }

        public Builder withLootTable(ResourceLocation lootTable) {
            this.lootTable = lootTable;
            return this;
        }

        public Builder withRequiredTool(IToolType tool) {
            this.requiredTool = tool;
            return this;
        }

        public RecipeStorage build() { return new RecipeStorage(this); }
    }
}
