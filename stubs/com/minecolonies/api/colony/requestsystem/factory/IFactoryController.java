// Stand-in for MineColonies' IFactoryController: finds factories by type or serialization id.
package com.minecolonies.api.colony.requestsystem.factory;

import com.google.common.reflect.TypeToken;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public interface IFactoryController {
    void registerNewFactory(IFactory<?, ?> factory);

    <OUTPUT> OUTPUT getNewInstance(TypeToken<? extends OUTPUT> requestedType, Object... context);

    <INPUT, OUTPUT> OUTPUT getNewInstance(TypeToken<? extends OUTPUT> requestedType, INPUT input, Object... context);

    CompoundTag serialize(Object object);

    <OUTPUT> OUTPUT deserialize(CompoundTag compound);

    void serialize(FriendlyByteBuf buffer, Object object);

    <OUTPUT> OUTPUT deserialize(FriendlyByteBuf buffer);
}
