/*
 * Sorts a crafted output into a Category and a Subcategory, and turns the category plus the
 * worker's role into an integer score. classify runs a fixed chain of tests where the first match
 * wins, mostly on the item's Java type and on its lower-case registry path. classifySubcategory
 * reuses that result and then picks a subcategory by keyword tests on the same path.
 * suitabilityScore starts from the category's priority, adds or removes fixed amounts when
 * keywords appear in role text built from the module's job and the building type, and returns the
 * sum. No state is kept between calls.
 */
package com.minecolonies.autorecipes;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.crafting.IGenericRecipe;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Shared classification and scoring rules for normal recipes.
 */
public final class NormalRecipePolicy
{
    private NormalRecipePolicy()
    {
    }

    /**
     * Top-level groups. priority is both a rank and, in suitabilityScore, the thousands part of
     * the score, so FOOD adds 2000 before any role adjustment.
     */
    public enum Category
    {
        BUILDING_BLOCK("building_block", "gui.auto_recipes.normal.category.building_block", 0, false),
        EQUIPMENT("equipment", "gui.auto_recipes.normal.category.equipment", 1, true),
        FOOD("food", "gui.auto_recipes.normal.category.food", 2, true),
        SEED_CROP("seed_crop", "gui.auto_recipes.normal.category.seed_crop", 3, true),
        MATERIAL_CONVERSION("material_conversion", "gui.auto_recipes.normal.category.material_conversion", 4, true),
        OTHER("other", "gui.auto_recipes.normal.category.other", 5, false)
        ;

        private final String id;
        private final String labelKey;
        private final int priority;
        /**
         * Only stored and returned here: EQUIPMENT, FOOD, SEED_CROP and MATERIAL_CONVERSION carry
         * true, and the other two carry false.
         */
        private final boolean defaultCollapsed;

        Category(final String id, final String labelKey, final int priority, final boolean defaultCollapsed)
        {
            this.id = id;
            this.labelKey = labelKey;
            this.priority = priority;
            this.defaultCollapsed = defaultCollapsed;
        }

        public String id()
        {
            return id;
        }

        public String labelKey()
        {
            return labelKey;
        }

        public int priority()
        {
            return priority;
        }

        public boolean defaultCollapsed()
        {
            return defaultCollapsed;
        }
    }

    /**
     * Finer groups, each tied to one Category. priority ranks an entry within that category, and
     * each catch-all entry takes a larger value (9 or 99) than the named entries beside it.
     */
    public enum Subcategory
    {
        BLOCK_SLAB_STAIR_WALL(Category.BUILDING_BLOCK, "block_slab_stair_wall", "gui.auto_recipes.normal.subcategory.block_slab_stair_wall", 0),
        BLOCK_DOOR_PANEL(Category.BUILDING_BLOCK, "block_door_panel", "gui.auto_recipes.normal.subcategory.block_door_panel", 1),
        BLOCK_DECORATION(Category.BUILDING_BLOCK, "block_decoration", "gui.auto_recipes.normal.subcategory.block_decoration", 2),
        BLOCK_OTHER(Category.BUILDING_BLOCK, "block_other", "gui.auto_recipes.normal.subcategory.block_other", 9),
        SWORD(Category.EQUIPMENT, "sword", "gui.auto_recipes.normal.subcategory.sword", 0),
        AXE(Category.EQUIPMENT, "axe", "gui.auto_recipes.normal.subcategory.axe", 1),
        PICKAXE(Category.EQUIPMENT, "pickaxe", "gui.auto_recipes.normal.subcategory.pickaxe", 2),
        SHOVEL(Category.EQUIPMENT, "shovel", "gui.auto_recipes.normal.subcategory.shovel", 3),
        HOE(Category.EQUIPMENT, "hoe", "gui.auto_recipes.normal.subcategory.hoe", 4),
        BOW(Category.EQUIPMENT, "bow", "gui.auto_recipes.normal.subcategory.bow", 5),
        SHIELD(Category.EQUIPMENT, "shield", "gui.auto_recipes.normal.subcategory.shield", 6),
        TRIDENT(Category.EQUIPMENT, "trident", "gui.auto_recipes.normal.subcategory.trident", 7),
        HELMET(Category.EQUIPMENT, "helmet", "gui.auto_recipes.normal.subcategory.helmet", 8),
        CHESTPLATE(Category.EQUIPMENT, "chestplate", "gui.auto_recipes.normal.subcategory.chestplate", 9),
        LEGGINGS(Category.EQUIPMENT, "leggings", "gui.auto_recipes.normal.subcategory.leggings", 10),
        BOOTS(Category.EQUIPMENT, "boots", "gui.auto_recipes.normal.subcategory.boots", 11),
        EQUIPMENT_OTHER(Category.EQUIPMENT, "equipment_other", "gui.auto_recipes.normal.subcategory.equipment_other", 99),
        FOOD_MEAL(Category.FOOD, "food_meal", "gui.auto_recipes.normal.subcategory.food_meal", 0),
        FOOD_INGREDIENT(Category.FOOD, "food_ingredient", "gui.auto_recipes.normal.subcategory.food_ingredient", 1),
        FOOD_OTHER(Category.FOOD, "food_other", "gui.auto_recipes.normal.subcategory.food_other", 9),
        SEED(Category.SEED_CROP, "seed", "gui.auto_recipes.normal.subcategory.seed", 0),
        CROP(Category.SEED_CROP, "crop", "gui.auto_recipes.normal.subcategory.crop", 1),
        SEED_CROP_OTHER(Category.SEED_CROP, "seed_crop_other", "gui.auto_recipes.normal.subcategory.seed_crop_other", 9),
        METAL_CONVERSION(Category.MATERIAL_CONVERSION, "metal_conversion", "gui.auto_recipes.normal.subcategory.metal_conversion", 0),
        WOOD_CONVERSION(Category.MATERIAL_CONVERSION, "wood_conversion", "gui.auto_recipes.normal.subcategory.wood_conversion", 1),
        STONE_CONVERSION(Category.MATERIAL_CONVERSION, "stone_conversion", "gui.auto_recipes.normal.subcategory.stone_conversion", 2),
        MATERIAL_OTHER(Category.MATERIAL_CONVERSION, "material_other", "gui.auto_recipes.normal.subcategory.material_other", 9),
        OTHER(Category.OTHER, "other", "gui.auto_recipes.normal.subcategory.other", 0)
        ;

        private final Category category;
        private final String id;
        private final String labelKey;
        private final int priority;

        Subcategory(final Category category, final String id, final String labelKey, final int priority)
        {
            this.category = category;
            this.id = id;
            this.labelKey = labelKey;
            this.priority = priority;
        }

        public Category category()
        {
            return category;
        }

        public String id()
        {
            return id;
        }

        public String labelKey()
        {
            return labelKey;
        }

        public int priority()
        {
            return priority;
        }
    }

    /**
     * Flattens the recipe's input slots into one list. A null recipe gives an empty list, so only
     * the output is tested and MATERIAL_CONVERSION can't be chosen.
     */
    public static Category classify(final ItemStack output, final IGenericRecipe recipe)
    {
        return classify(output, recipe == null ? List.of() : flattenInputs(recipe.getInputs()));
    }

    /**
     * Order matters because the first passing test decides, so an item that is both equipment and
     * food counts as equipment. Seed/crop is the only test that also looks at inputs: an output
     * such as hay_block made from wheat lands in SEED_CROP even if it is a block item.
     * MATERIAL_CONVERSION is tested after BUILDING_BLOCK, so a block output never reaches it.
     */
    public static Category classify(final ItemStack output, final List<ItemStack> inputs)
    {
        if (isEquipment(output))
        {
            return Category.EQUIPMENT;
        }
        if (isFood(output))
        {
            return Category.FOOD;
        }
        if (isSeedOrCrop(output) || inputs.stream().anyMatch(NormalRecipePolicy::isSeedOrCrop))
        {
            return Category.SEED_CROP;
        }
        if (isBuildingBlock(output))
        {
            return Category.BUILDING_BLOCK;
        }
        if (isMaterialConversion(output, inputs))
        {
            return Category.MATERIAL_CONVERSION;
        }
        return Category.OTHER;
    }

    /**
     * Calls classify again, so the subcategory always belongs to the returned category. A null or
     * empty output gives an empty path, which fails every keyword test and falls to that
     * category's catch-all.
     */
    public static Subcategory classifySubcategory(final ItemStack output, final List<ItemStack> inputs)
    {
        final Category category = classify(output, inputs);
        final String path = itemPath(output);
        return switch (category)
        {
            case EQUIPMENT -> classifyEquipmentSubcategory(output, path);
            case BUILDING_BLOCK -> classifyBlockSubcategory(path);
            case FOOD -> classifyFoodSubcategory(path);
            case SEED_CROP -> classifySeedCropSubcategory(path);
            case MATERIAL_CONVERSION -> classifyMaterialSubcategory(output, inputs, path);
            case OTHER -> Subcategory.OTHER;
        };
    }

    /**
     * True only for equipment whose registry key has "minecraft" as its m_135827_ component. An
     * item with no registry key gives false.
     */
    public static boolean isVanillaEquipment(final ItemStack output)
    {
        if (!isEquipment(output))
        {
            return false;
        }
        final ResourceLocation id = ForgeRegistries.ITEMS.getKey(output.m_41720_());
        return id != null && "minecraft".equals(id.m_135827_());
    }

    /**
     * The first keyword list in each case lowers the score and the second raises it. Worked
     * examples: EQUIPMENT for a role containing "blacksmith" gives 1000 - 650 = 350.
     * BUILDING_BLOCK for a builder gives 0 + 10000 - 450 = 9550. EQUIPMENT for a builder gives
     * 1000 + 10000 + 600 = 11600.
     */
    public static int suitabilityScore(
        final IBuilding building,
        final AbstractCraftingBuildingModule module,
        final ItemStack output,
        final IGenericRecipe recipe)
    {
        final Category category = classify(output, recipe);
        // Empty when both the module job and the building type are missing. Then no keyword
        // matches, and the score is just the category priority times 1000.
        final String role = roleKey(building, module);
        int score = category.priority() * 1000;

        // Every builder role gets this flat addition before the category adjustment, which can add
        // more for it.
        if (containsAny(role, "builder"))
        {
            score += 10_000;
        }

        // Within each case the first branch wins. A role holding both a lowering and a raising
        // keyword, such as "farmer builder" for FOOD, only gets the reduction.
        switch (category)
        {
            case EQUIPMENT -> {
                if (containsAny(role, "blacksmith", "mechanic", "crusher", "sifter", "combat", "barracks"))
                {
                    score -= 650;
                }
                else if (containsAny(role, "builder", "carpenter", "cook", "baker", "restaurant", "farmer"))
                {
                    score += 600;
                }
            }
            case FOOD -> {
                if (containsAny(role, "cook", "baker", "restaurant", "farmer", "composter"))
                {
                    score -= 650;
                }
                else if (containsAny(role, "builder", "blacksmith", "mechanic", "stonemason", "sawmill"))
                {
                    score += 600;
                }
            }
            case SEED_CROP -> {
                if (containsAny(role, "farmer", "plantation", "florist", "composter", "sifter"))
                {
                    score -= 600;
                }
                else if (containsAny(role, "builder", "blacksmith", "mechanic"))
                {
                    score += 450;
                }
            }
            case BUILDING_BLOCK -> {
                if (containsAny(role, "builder", "carpenter", "sawmill", "stonemason", "stone", "glass", "mechanic"))
                {
                    score -= 450;
                }
            }
            case MATERIAL_CONVERSION -> {
                if (containsAny(role, "crusher", "sawmill", "stonemason", "blacksmith", "mechanic", "smeltery"))
                {
                    score -= 350;
                }
                else if (containsAny(role, "builder"))
                {
                    score += 180;
                }
            }
            case OTHER -> {
                if (containsAny(role, "builder"))
                {
                    score += 120;
                }
            }
        }

        return score;
    }

    /**
     * Each inner list is one ingredient slot with its accepted alternatives. A slot that takes
     * three log variants therefore counts as three inputs in the size checks below.
     */
    private static List<ItemStack> flattenInputs(final List<List<ItemStack>> inputs)
    {
        return inputs.stream()
            .flatMap(Collection::stream)
            .toList();
    }

    /**
     * Checks by Java type only. A null stack, or one for which m_41619_ holds, is never equipment.
     * Path keywords later split these types into finer subcategories.
     */
    private static boolean isEquipment(final ItemStack stack)
    {
        if (stack == null || stack.m_41619_())
        {
            return false;
        }

        final Item item = stack.m_41720_();
        return item instanceof ArmorItem
            || item instanceof SwordItem
            || item instanceof DiggerItem
            || item instanceof BowItem
            || item instanceof CrossbowItem
            || item instanceof ShieldItem
            || item instanceof TridentItem;
    }

    private static boolean isFood(final ItemStack stack)
    {
        // The item's own m_41472_ result decides. A null stack, or one for which m_41619_ holds,
        // is never food.
        return stack != null && !stack.m_41619_() && stack.m_41720_().m_41472_();
    }

    private static boolean isBuildingBlock(final ItemStack stack)
    {
        if (stack == null || stack.m_41619_())
        {
            return false;
        }

        // Any item whose Block.m_49814_ result differs from Blocks.f_50016_ counts as a building
        // block.
        final Block block = Block.m_49814_(stack.m_41720_());
        return block != Blocks.f_50016_;
    }

    /**
     * Plain substring test on the lower-case path, unlike containsToken, so the words may sit
     * anywhere in the path. Only corn and oat(s) must be whole tokens, so acorn, boat and goat are
     * no crops.
     */
    private static boolean isSeedOrCrop(final ItemStack stack)
    {
        // A null or unregistered stack gives an empty path, which fails every test.
        final String path = itemPath(stack);
        return path.contains("seed")
            || path.contains("kernel")
            || path.contains("grain")
            || containsToken(path, "corn")
            || path.contains("rice")
            || path.contains("wheat")
            || path.contains("barley")
            || containsToken(path, "oat") || containsToken(path, "oats")
            || path.contains("rye");
    }

    /**
     * Any recipe with exactly one flattened input counts, whatever its output. With more inputs,
     * only keywords in the output path decide: oak_planks from a slot of several logs passes on
     * "plank".
     */
    private static boolean isMaterialConversion(final ItemStack output, final List<ItemStack> inputs)
    {
        if (inputs == null || inputs.isEmpty())
        {
            return false;
        }

        if (inputs.size() == 1)
        {
            return true;
        }

        final String outputPath = itemPath(output);
        return outputPath.contains("nugget")
            || outputPath.contains("ingot")
            || outputPath.contains("block")
            || outputPath.contains("plank")
            || outputPath.contains("slab")
            || outputPath.contains("stair")
            || outputPath.contains("button")
            || outputPath.contains("pressure_plate");
    }

    /**
     * Armor is split by its m_266204_ value alone. Other items pass through token tests in a fixed
     * order, and tokens must sit at the path ends or between underscores. So "iron_axe" is AXE,
     * while "waxed_copper" does not match "axe". A non-armor item whose path matches no token,
     * such as a DiggerItem named "iron_hammer", becomes EQUIPMENT_OTHER.
     */
    private static Subcategory classifyEquipmentSubcategory(final ItemStack output, final String path)
    {
        final Item item = output == null || output.m_41619_() ? null : output.m_41720_();
        if (item instanceof ArmorItem armor)
        {
            return switch (armor.m_266204_())
            {
                case HELMET -> Subcategory.HELMET;
                case CHESTPLATE -> Subcategory.CHESTPLATE;
                case LEGGINGS -> Subcategory.LEGGINGS;
                case BOOTS -> Subcategory.BOOTS;
            };
        }
        // SwordItem and the sword token win over any later tool word in the same path.
        if (item instanceof SwordItem || containsToken(path, "sword"))
        {
            return Subcategory.SWORD;
        }
        if (containsToken(path, "pickaxe"))
        {
            return Subcategory.PICKAXE;
        }
        if (containsToken(path, "shovel"))
        {
            return Subcategory.SHOVEL;
        }
        if (containsToken(path, "hoe"))
        {
            return Subcategory.HOE;
        }
        if (containsToken(path, "axe"))
        {
            return Subcategory.AXE;
        }
        if (item instanceof BowItem || item instanceof CrossbowItem
            || containsToken(path, "bow") || containsToken(path, "crossbow"))
        {
            return Subcategory.BOW;
        }
        if (item instanceof ShieldItem || containsToken(path, "shield"))
        {
            return Subcategory.SHIELD;
        }
        if (item instanceof TridentItem || containsToken(path, "trident"))
        {
            return Subcategory.TRIDENT;
        }
        // Only non-ArmorItem equipment reaches these path words, so such an item whose path ends
        // in "_hat" becomes HELMET.
        if (containsToken(path, "helmet") || containsToken(path, "hat") || containsToken(path, "mask"))
        {
            return Subcategory.HELMET;
        }
        if (containsToken(path, "chestplate") || containsToken(path, "chest") || containsToken(path, "tunic"))
        {
            return Subcategory.CHESTPLATE;
        }
        if (containsToken(path, "leggings") || containsToken(path, "pants"))
        {
            return Subcategory.LEGGINGS;
        }
        if (containsToken(path, "boots"))
        {
            return Subcategory.BOOTS;
        }
        return Subcategory.EQUIPMENT_OTHER;
    }

    /**
     * These are plain substring tests and the first group wins. "stone_brick_wall" is
     * BLOCK_SLAB_STAIR_WALL, and "oak_trapdoor" is already caught by "door" in the second group.
     */
    private static Subcategory classifyBlockSubcategory(final String path)
    {
        if (containsAny(path, "slab", "stair", "wall", "fence"))
        {
            return Subcategory.BLOCK_SLAB_STAIR_WALL;
        }
        if (containsAny(path, "door", "trapdoor", "panel", "pane", "window"))
        {
            return Subcategory.BLOCK_DOOR_PANEL;
        }
        if (containsAny(path, "lantern", "torch", "carpet", "banner", "sign", "flower", "pot", "decoration"))
        {
            return Subcategory.BLOCK_DECORATION;
        }
        return Subcategory.BLOCK_OTHER;
    }

    /**
     * Substring tests with meals first: "mushroom_stew" gives FOOD_MEAL, and a path with none of
     * the words gives FOOD_OTHER.
     */
    private static Subcategory classifyFoodSubcategory(final String path)
    {
        if (containsAny(path, "sandwich", "burger", "pie", "cake", "stew", "soup", "meal", "salad", "bread"))
        {
            return Subcategory.FOOD_MEAL;
        }
        if (containsAny(path, "sugar", "flour", "dough", "salt", "spice", "cheese", "butter"))
        {
            return Subcategory.FOOD_INGREDIENT;
        }
        return Subcategory.FOOD_OTHER;
    }

    /**
     * Seed words are tested first, so "wheat_seeds" is SEED while "wheat" is CROP. An output filed
     * here only because an input was a seed or crop, with no such word in its own path, becomes
     * SEED_CROP_OTHER.
     */
    private static Subcategory classifySeedCropSubcategory(final String path)
    {
        if (containsAny(path, "seed", "kernel"))
        {
            return Subcategory.SEED;
        }
        if (containsAny(path, "crop", "corn", "rice", "wheat", "barley", "oat", "rye", "grain"))
        {
            return Subcategory.CROP;
        }
        return Subcategory.SEED_CROP_OTHER;
    }

    /**
     * Tests the output path and all input paths together, so an input word can decide. Output
     * "oak_planks" with input "oak_log" gives a joined text with no metal word, which becomes
     * WOOD_CONVERSION via "log". Metal words are checked first, so a metal word anywhere wins over
     * wood or stone words.
     */
    private static Subcategory classifyMaterialSubcategory(final ItemStack output, final List<ItemStack> inputs, final String path)
    {
        // The reduce starts from "" and puts a space before each path, so words from different
        // items never run together.
        final String joined = path + " " + (inputs == null ? "" : inputs.stream()
            .map(NormalRecipePolicy::itemPath)
            .reduce("", (left, right) -> left + " " + right));
        if (containsAny(joined, "nugget", "ingot", "iron", "gold", "copper", "bronze", "steel", "metal"))
        {
            return Subcategory.METAL_CONVERSION;
        }
        if (containsAny(joined, "log", "wood", "plank", "stick", "bark"))
        {
            return Subcategory.WOOD_CONVERSION;
        }
        if (containsAny(joined, "stone", "cobble", "brick", "deepslate", "granite", "diorite", "andesite"))
        {
            return Subcategory.STONE_CONVERSION;
        }
        return Subcategory.MATERIAL_OTHER;
    }

    /**
     * True when token is the whole value, its first or last underscore-separated part, or a part
     * in the middle. For example, "oat" matches "oat_bread" but not "boat" or "goat_horn".
     */
    private static boolean containsToken(final String value, final String token)
    {
        return value.equals(token) || value.startsWith(token + "_") || value.endsWith("_" + token) || value.contains("_" + token + "_");
    }

    /**
     * Returns the registry key's m_135815_ part, lower-cased with Locale.ROOT. Gives "" for a null
     * stack, one for which m_41619_ holds, or an item with no registry key.
     */
    private static String itemPath(final ItemStack stack)
    {
        if (stack == null || stack.m_41619_())
        {
            return "";
        }

        final ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? "" : id.m_135815_().toLowerCase(Locale.ROOT);
    }

    /**
     * Joins the job's translation key and the building type's translation key, each followed by a
     * space, then lower-cases the text. Each part is skipped when any link leading to it is null.
     */
    private static String roleKey(final IBuilding building, final AbstractCraftingBuildingModule module)
    {
        final StringBuilder builder = new StringBuilder();
        if (module != null && module.getCraftingJob() != null && module.getCraftingJob().getJobRegistryEntry() != null)
        {
            builder.append(module.getCraftingJob().getJobRegistryEntry().getTranslationKey()).append(' ');
        }
        if (building != null && building.getBuildingType() != null)
        {
            builder.append(building.getBuildingType().getTranslationKey()).append(' ');
        }
        return builder.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Substring match that returns true on the first needle found. Any needle contained in a
     * longer word also matches, as "cook" would inside any longer key containing it.
     */
    private static boolean containsAny(final String value, final String... needles)
    {
        for (final String needle : needles)
        {
            if (value.contains(needle))
            {
                return true;
            }
        }
        return false;
    }
}
