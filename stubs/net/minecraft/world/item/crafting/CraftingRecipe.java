// Stand-in for Minecraft 1.20.1's shaped and shapeless crafting (and smelting) recipes: ingredients, grid width and a result.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CraftingRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final RecipeType<?> type;
    private final List<Ingredient> ingredients;
    private final int width;
    private final ItemStack result;

    /** width 0 means shapeless. */
    public CraftingRecipe(ResourceLocation id, RecipeType<?> type, int width, List<Ingredient> ingredients, ItemStack result) {
        this.id = id;
        this.type = type;
        this.width = width;
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
    }

    public List<Ingredient> m_7527_() { return ingredients; }

    public int getWidth() { return width == 0 ? (ingredients.size() <= 4 ? 2 : 3) : width; }

    public ItemStack m_8043_(RegistryAccess access) { return result.m_41777_(); }

    /** matches: each ingredient takes one distinct non-empty stack of the container, nothing left over. */
    @Override public boolean m_5818_(Container container, Level level) {
        // Unlike Minecraft, slot positions are ignored even when width is above 0, each ingredient
        // takes the first remaining stack it accepts with no backtracking, and an ingredient with
        // no items makes the match fail.
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) {
            if (!container.m_8020_(i).m_41619_()) {
                stacks.add(container.m_8020_(i));
            }
        }
        for (Ingredient ingredient : ingredients) {
            if (!stacks.removeIf(new java.util.function.Predicate<>() {
                boolean done;
                @Override public boolean test(ItemStack stack) {
                    return !done && (done = ingredient.test(stack));
                }
            })) {
                return false;
            }
        }
        return stacks.isEmpty();
    }

    @Override public ItemStack m_5874_(Container container, RegistryAccess access) { return result.m_41777_(); }

    @Override public RecipeType<?> m_6671_() { return type; }

    @Override public ResourceLocation m_6423_() { return id; }
}
