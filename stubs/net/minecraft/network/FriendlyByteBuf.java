// Stand-in for Minecraft 1.20.1's FriendlyByteBuf: typed reads and writes over a Netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** Shares the other buffer's bytes and indices, as wrapping a buffer does. */
    public FriendlyByteBuf(FriendlyByteBuf other) {
        this.source = other.source;
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() { return source.readInt(); }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() { return source.readBoolean(); }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        // Keeps reading bytes with no five-byte limit, while Minecraft throws "VarInt too big".
        do {
            b = source.readByte();
            value |= (b & 127) << shift;
            shift += 7;
        } while ((b & 128) != 0);
        return value;
    }

    public FriendlyByteBuf m_130070_(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String m_130277_() {
        // No maximum string length is checked. Minecraft's readUtf throws past 32767 characters.
        byte[] bytes = new byte[m_130242_()];
        source.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }

    public ResourceLocation m_130281_() { return new ResourceLocation(m_130277_()); }

    public FriendlyByteBuf m_130064_(BlockPos pos) {
        // Writes three ints (12 bytes), while Minecraft writes the single long from asLong (8
        // bytes).
        source.writeInt(pos.m_123341_()).writeInt(pos.m_123342_()).writeInt(pos.m_123343_());
        return this;
    }

    public BlockPos m_130135_() { return new BlockPos(source.readInt(), source.readInt(), source.readInt()); }

    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }

    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }

    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }

    /** writeItem: presence, item id, count and tag. */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        writeBoolean(!stack.m_41619_());
        if (!stack.m_41619_()) {
            // Writes the item's id as text, while Minecraft writes its numeric registry id as a
            // VarInt.
            m_130085_(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
            source.writeByte(stack.m_41613_());
            m_130079_(stack.m_41783_());
        }
        return this;
    }

    public ItemStack m_130267_() {
        if (!readBoolean()) {
            return ItemStack.f_41583_;
        }
        Item item = ForgeRegistries.ITEMS.getValue(m_130281_());
        ItemStack stack = new ItemStack(item, source.readByte());
        stack.m_41751_(m_130260_());
        return stack;
    }

    /** writeNbt: null, or the tag's values by kind. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        // Uses its own layout of kind bytes rather than Minecraft's binary NBT format, so both
        // sides must use this stub.
        writeBoolean(tag != null);
        if (tag != null) {
            m_130130_(tag.m_128431_().size());
            for (String key : tag.m_128431_()) {
                m_130070_(key);
                writeValue(tag.get(key));
            }
        }
        return this;
    }

    public CompoundTag m_130260_() {
        if (!readBoolean()) {
            return null;
        }
        CompoundTag tag = new CompoundTag();
        int size = m_130242_();
        for (int i = 0; i < size; i++) {
            String key = m_130277_();
            tag.put(key, readValue());
        }
        return tag;
    }

    private void writeValue(Object value) {
        if (value instanceof String s) {
            source.writeByte(0);
            m_130070_(s);
        } else if (value instanceof Integer i) {
            source.writeByte(1);
            source.writeInt(i);
        } else if (value instanceof Long l) {
            source.writeByte(2);
            source.writeLong(l);
        } else if (value instanceof CompoundTag t) {
            source.writeByte(3);
            m_130079_(t);
        } else if (value instanceof ListTag list) {
            source.writeByte(4);
            m_130130_(list.size());
            list.forEach(this::writeValue);
        } else if (value instanceof StringTag s) {
            source.writeByte(5);
            m_130070_(s.m_7916_());
        } else {
            // Values of any other class, such as Boolean or Double, throw here.
            throw new IllegalArgumentException("Unsupported tag value " + value);
        }
    }

    private Object readValue() {
        return switch (source.readByte()) {
            case 0 -> m_130277_();
            case 1 -> source.readInt();
            case 2 -> source.readLong();
            case 3 -> m_130260_();
            case 4 -> {
                ListTag list = new ListTag();
                int size = m_130242_();
                for (int i = 0; i < size; i++) {
                    list.add((Tag) readValue());
                }
                yield list;
            }
            // Any unknown kind byte is read as a StringTag instead of raising an error.
            default -> StringTag.m_129297_(m_130277_());
        };
    }

    /** Forge's writeRegistryId: the registry's name, then the value's key. */
    public <T> void writeRegistryId(IForgeRegistry<T> registry, T value) {
        m_130085_(registry.getRegistryName());
        // Writes the value's key as text, while Forge writes its numeric registry id as a VarInt.
        m_130085_(registry.getKey(value));
    }

    public <T> T readRegistryId() {
        IForgeRegistry<T> registry = RegistryManager.get(m_130281_());
        return registry.getValue(m_130281_());
    }
}
