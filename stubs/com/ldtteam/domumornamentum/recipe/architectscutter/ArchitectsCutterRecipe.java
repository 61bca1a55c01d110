// Stand-in for Domum Ornamentum's ArchitectsCutterRecipe: cuts the component blocks in a container into a textured block.
package com.ldtteam.domumornamentum.recipe.architectscutter;

import com.ldtteam.domumornamentum.block.IMateriallyTexturedBlockComponent;
import com.ldtteam.domumornamentum.block.TexturedBlock;
import com.ldtteam.domumornamentum.client.model.data.MaterialTextureData;
import com.ldtteam.domumornamentum.recipe.ModRecipeTypes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class ArchitectsCutterRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final TexturedBlock block;
    private final int count;

    public ArchitectsCutterRecipe(ResourceLocation id, TexturedBlock block, int count) {
        this.id = id;
        this.block = block;
        this.count = count;
    }

    /** Matches when the container holds a block for each of the result's components, in order. */
    @Override public boolean m_5818_(Container container, Level level) {
        int components = block.getComponents().size();
        for (int slot = 0; slot < components; slot++) {
            if (slot >= container.m_6643_() || container.m_8020_(slot).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    /** The result block, its components textured with the container's blocks in slot order. */
    @Override public ItemStack m_5874_(Container container, RegistryAccess access) {
        Map<ResourceLocation, Block> textures = new LinkedHashMap<>();
        int slot = 0;
        for (IMateriallyTexturedBlockComponent component : block.getComponents()) {
            textures.put(component.getId(), Block.m_49814_(container.m_8020_(slot++).m_41720_()));
        }
        return new MaterialTextureData(textures).writeTo(new ItemStack(block, count));
    }

    @Override public RecipeType<?> m_6671_() { return ModRecipeTypes.ARCHITECTS_CUTTER.get(); }

    @Override public ResourceLocation m_6423_() { return id; }
}
