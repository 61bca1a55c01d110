// Stand-in for MineColonies' AbstractCraftingBuildingModule: a job's learned recipes (tokens), some disabled, with lookups by output.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.resolver.IRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IGenericRecipe;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.registry.CraftingType;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.util.ItemStackUtils;
import com.minecolonies.api.util.OptionalPredicate;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractCraftingBuildingModule extends AbstractBuildingModule implements ICraftingBuildingModule {
    protected AbstractBuilding building;
    protected final JobEntry jobEntry;
    protected final List<IToken<?>> recipes = new ArrayList<>();
    protected final List<IToken<?>> disabledRecipes = new ArrayList<>();
    private boolean recipesDirty;
    private final Set<CraftingType> craftingTypes;
    private final OptionalPredicate<ItemStack> ingredientValidator;

    protected AbstractCraftingBuildingModule(JobEntry jobEntry, Set<CraftingType> craftingTypes, OptionalPredicate<ItemStack> ingredientValidator) {
        this.jobEntry = jobEntry;
        this.craftingTypes = Set.copyOf(craftingTypes);
        this.ingredientValidator = ingredientValidator;
    }

    @Override public void setBuilding(IBuilding building) {
        super.setBuilding(building);
        this.building = (AbstractBuilding) building;
    }

    /**
     * This stub gives no resolvers, while MineColonies' crafting modules return resolvers through
     * which the hut takes on crafting requests.
     */
    public List<IRequestResolver<?>> createResolvers() { return new ArrayList<>(); }

    public IJob<?> getCraftingJob() { return jobEntry == null ? null : () -> jobEntry; }

    public Set<CraftingType> getSupportedCraftingTypes() { return craftingTypes; }

    public boolean canLearn(CraftingType type) { return craftingTypes.contains(type); }

    public OptionalPredicate<ItemStack> getIngredientValidator() { return ingredientValidator; }

    /** Compatible when every input slot still has a stack to use. */
    public boolean isRecipeCompatible(IGenericRecipe recipe) {
        return !recipe.getInputs().isEmpty() && recipe.getInputs().stream().noneMatch(List::isEmpty);
    }

    /** The limit grows with the hut level: 40 a level. */
    public int getMaxRecipes() { return Math.max(1, building == null ? 1 : building.getBuildingLevel()) * 40; }

    @Override public List<IToken<?>> getRecipes() { return recipes; }

    public boolean addRecipe(IToken<?> token) {
        if (token == null || recipes.contains(token) || recipes.size() >= getMaxRecipes()) {
            return false;
        }
        recipes.add(token);
        recipesDirty = true;
        return true;
    }

    public void removeRecipe(IToken<?> token) {
        if (recipes.remove(token)) {
            disabledRecipes.remove(token);
            recipesDirty = true;
        }
    }

    @Override public boolean isDisabled(IToken<?> token) { return disabledRecipes.contains(token); }

    /** Enables or disables the recipe at that place in the list. */
    public void toggle(int recipeLocation) {
        if (recipeLocation < 0 || recipeLocation >= recipes.size()) {
            return;
        }
        IToken<?> token = recipes.get(recipeLocation);
        if (!disabledRecipes.remove(token)) {
            disabledRecipes.add(token);
        }
    }

    private IRecipeStorage storage(IToken<?> token) { return IColonyManager.getInstance().getRecipeManager().getRecipe(token); }

    @Override public IRecipeStorage getFirstRecipe(ItemStack stack) {
        for (IToken<?> token : recipes) {
            IRecipeStorage storage = storage(token);
            if (!isDisabled(token) && storage != null && ItemStackUtils.compareItemStacksIgnoreStackSize(storage.getPrimaryOutput(), stack)) {
                return storage;
            }
        }
        return null;
    }

    /** The first enabled recipe whose output passes; a multi-output recipe is narrowed to that output. */
    @Override public IRecipeStorage getFirstRecipe(Predicate<ItemStack> stackPredicate) {
        for (IToken<?> token : recipes) {
            IRecipeStorage storage = storage(token);
            if (isDisabled(token) || storage == null) {
                continue;
            }
            if (stackPredicate.test(storage.getPrimaryOutput())) {
                return storage;
            }
            if (storage.getAlternateOutputs().stream().anyMatch(stackPredicate)) {
                return storage.getClassicForMultiOutput(stackPredicate);
            }
        }
        return null;
    }

    /** The first enabled recipe whose output passes and whose inputs the hut holds count times. */
    @Override public IRecipeStorage getFirstFulfillableRecipe(Predicate<ItemStack> stackPredicate, int count, boolean considerReservation) {
        // considerReservation is ignored in this stub; MineColonies' version uses it to leave out
        // stacks the hut has reserved for other requests before testing the inputs.
        for (IToken<?> token : recipes) {
            IRecipeStorage storage = storage(token);
            if (!isDisabled(token) && storage != null && stackPredicate.test(storage.getPrimaryOutput())
                && storage.canFullFillRecipe(Math.max(1, count), building.getHandlers())) {
                return storage;
            }
        }
        return null;
    }

    @Override public ItemStack getCraftingTool(AbstractEntityCitizen worker) { return ItemStack.f_41583_; }

    @Override public float getCraftingLuck(AbstractEntityCitizen worker) { return 0F; }

    /** Accepts what the validator has no opinion on. */
    protected static OptionalPredicate<ItemStack> acceptAll() { return stack -> Optional.empty(); }
}
