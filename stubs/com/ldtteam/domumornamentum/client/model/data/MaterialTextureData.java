// Stand-in for Domum Ornamentum's MaterialTextureData: the block each component is textured with, kept in a stack's tag.
package com.ldtteam.domumornamentum.client.model.data;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class MaterialTextureData {
    public static final String TAG = "textureData";
    private final Map<ResourceLocation, Block> texturedComponents;

    public MaterialTextureData(Map<ResourceLocation, Block> texturedComponents) {
        this.texturedComponents = texturedComponents;
    }

    public Map<ResourceLocation, Block> getTexturedComponents() { return texturedComponents; }

    public boolean isEmpty() { return texturedComponents.isEmpty(); }

    /** Writes the data into the stack's tag: component id to the texture block's item id. */
    public ItemStack writeTo(ItemStack stack) {
        CompoundTag data = new CompoundTag();
        texturedComponents.forEach((component, block) ->
            data.m_128359_(component.toString(), ForgeRegistries.ITEMS.getKey(block.m_5456_()).toString()));
        stack.m_41784_().m_128365_(TAG, data);
        return stack;
    }

    public static MaterialTextureData readFrom(ItemStack stack) {
        Map<ResourceLocation, Block> components = new LinkedHashMap<>();
        if (stack.m_41782_() && stack.m_41783_().m_128441_(TAG)) {
            CompoundTag data = stack.m_41783_().m_128469_(TAG);
            for (String key : data.m_128431_()) {
                components.put(new ResourceLocation(key), Block.m_49814_(ForgeRegistries.ITEMS.getValue(new ResourceLocation(data.m_128461_(key)))));
            }
        }
        return new MaterialTextureData(components);
    }
}
