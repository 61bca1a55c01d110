// Stand-in for MineColonies' StandardFactoryController: factories by output type and serialization id; tokens and locations built in.
package com.minecolonies.api.colony.requestsystem;

import com.google.common.reflect.TypeToken;
import com.minecolonies.api.colony.requestsystem.factory.IFactory;
import com.minecolonies.api.colony.requestsystem.factory.IFactoryController;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.location.StaticLocation;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.colony.requestsystem.token.StandardToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class StandardFactoryController implements IFactoryController {
    private static final StandardFactoryController INSTANCE = new StandardFactoryController();
    private final List<IFactory<?, ?>> factories = new ArrayList<>();
    private final Map<Short, IFactory<?, ?>> bySerializationId = new HashMap<>();

    private StandardFactoryController() {
    }

    public static StandardFactoryController getInstance() { return INSTANCE; }

    @Override public synchronized void registerNewFactory(IFactory<?, ?> factory) {
        if (bySerializationId.containsKey(factory.getSerializationId())) {
            throw new IllegalArgumentException("Serialization id " + factory.getSerializationId() + " is already taken");
        }
        factories.add(factory);
        bySerializationId.put(factory.getSerializationId(), factory);
    }

    public synchronized List<IFactory<?, ?>> factories() { return List.copyOf(factories); }

    @SuppressWarnings("unchecked")
    private synchronized <O> IFactory<Object, O> factoryFor(Class<?> outputType) {
        for (IFactory<?, ?> factory : factories) {
            if (factory.getFactoryOutputType().getRawType() == outputType) {
                return (IFactory<Object, O>) factory;
            }
        }
        for (IFactory<?, ?> factory : factories) {
            if (factory.getFactoryOutputType().getRawType().isAssignableFrom(outputType)) {
                return (IFactory<Object, O>) factory;
            }
        }
        throw new IllegalArgumentException("No factory for " + outputType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <OUTPUT> OUTPUT getNewInstance(TypeToken<? extends OUTPUT> requestedType, Object... context) {
        // Tokens skip the factory list here, while MineColonies makes them through its registered
        // token factory.
        if (requestedType.getRawType() == IToken.class) {
            return (OUTPUT) new StandardToken(UUID.randomUUID());
        }
        return (OUTPUT) factoryFor(requestedType.getRawType()).getNewInstance(this, null, context);
    }

    @Override
    public <INPUT, OUTPUT> OUTPUT getNewInstance(TypeToken<? extends OUTPUT> requestedType, INPUT input, Object... context) {
        return this.<OUTPUT>factoryFor(requestedType.getRawType()).getNewInstance(this, input, context);
    }

    @Override public CompoundTag serialize(Object object) {
        CompoundTag tag = new CompoundTag();
        if (object instanceof StandardToken token) {
            tag.m_128359_("Token", token.getIdentifier().toString());
        } else if (object instanceof StaticLocation location) {
            tag.m_128359_("Dimension", location.getDimension().m_135782_().toString());
            tag.m_128405_("X", location.getInDimensionLocation().m_123341_());
            tag.m_128405_("Y", location.getInDimensionLocation().m_123342_());
            tag.m_128405_("Z", location.getInDimensionLocation().m_123343_());
        } else {
            IFactory<Object, Object> factory = factoryFor(object.getClass());
            tag.m_128405_("Id", factory.getSerializationId());
            tag.m_128365_("Data", factory.serialize(this, object));
        }
        return tag;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <OUTPUT> OUTPUT deserialize(CompoundTag compound) {
        if (compound.m_128441_("Token")) {
            return (OUTPUT) new StandardToken(UUID.fromString(compound.m_128461_("Token")));
        }
        if (compound.m_128441_("Dimension")) {
            return (OUTPUT) location(new ResourceLocation(compound.m_128461_("Dimension")),
                new BlockPos(compound.m_128451_("X"), compound.m_128451_("Y"), compound.m_128451_("Z")));
        }
        IFactory<Object, OUTPUT> factory = (IFactory<Object, OUTPUT>) bySerializationId.get((short) compound.m_128451_("Id"));
        return factory.deserialize(this, compound.m_128469_("Data"));
    }

    @Override public void serialize(FriendlyByteBuf buffer, Object object) {
        if (object instanceof StandardToken token) {
            buffer.writeInt(-1);
            buffer.m_130077_(token.getIdentifier());
        } else if (object instanceof StaticLocation location) {
            buffer.writeInt(-2);
            buffer.m_130085_(location.getDimension().m_135782_());
            buffer.m_130064_(location.getInDimensionLocation());
        } else {
            IFactory<Object, Object> factory = factoryFor(object.getClass());
            buffer.writeInt(factory.getSerializationId());
            factory.serialize(this, object, buffer);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <OUTPUT> OUTPUT deserialize(FriendlyByteBuf buffer) {
        int id = buffer.readInt();
        if (id == -1) {
            return (OUTPUT) new StandardToken(buffer.m_130259_());
        }
        if (id == -2) {
            return (OUTPUT) location(buffer.m_130281_(), buffer.m_130135_());
        }
        try {
            return ((IFactory<Object, OUTPUT>) bySerializationId.get((short) id)).deserialize(this, buffer);
        } catch (Throwable e) {
            throw new IllegalStateException("Could not read factory output " + id, e);
        }
    }

    private static ILocation location(ResourceLocation dimension, BlockPos pos) {
        return new StaticLocation(pos, ResourceKey.m_135785_(Registries.f_256858_, dimension));
    }
}
