// Stand-in for MineColonies' IFactory: creates and (de)serializes one output type.
package com.minecolonies.api.colony.requestsystem.factory;

import com.google.common.reflect.TypeToken;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public interface IFactory<INPUT, OUTPUT> {
    TypeToken<? extends OUTPUT> getFactoryOutputType();

    TypeToken<? extends INPUT> getFactoryInputType();

    OUTPUT getNewInstance(IFactoryController controller, INPUT input, Object... context);

    CompoundTag serialize(IFactoryController controller, OUTPUT output);

    OUTPUT deserialize(IFactoryController controller, CompoundTag nbt);

    void serialize(IFactoryController controller, OUTPUT output, FriendlyByteBuf buffer);

    OUTPUT deserialize(IFactoryController controller, FriendlyByteBuf buffer) throws Throwable;

    short getSerializationId();
}
