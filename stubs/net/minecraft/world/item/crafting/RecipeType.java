// Stand-in for Minecraft 1.20.1's RecipeType: a named kind of recipe.
package net.minecraft.world.item.crafting;

public final class RecipeType<T extends Recipe<?>> {
    public static final RecipeType<CraftingRecipe> f_44107_ = new RecipeType<>("crafting");
    public static final RecipeType<CraftingRecipe> f_44108_ = new RecipeType<>("smelting");

    private final String name;

    public RecipeType(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
