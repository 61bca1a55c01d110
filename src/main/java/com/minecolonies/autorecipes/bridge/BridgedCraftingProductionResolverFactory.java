/*
 * Builds, saves and restores the bridged crafting production resolver for the colony request
 * system. getNewInstance pairs the location it is given with a new token from the controller and
 * the job entry passed as context. Both serialize and deserialize pairs carry the same three
 * values: the resolver's token, its location and its job entry. Token and location go back through
 * the factory controller. Only the job entry is encoded here, as a registry key string in NBT and
 * as a registry id in the buffer.
 */
package com.minecolonies.autorecipes.bridge;

import com.google.common.reflect.TypeToken;
import com.minecolonies.api.IMinecoloniesAPI;
import com.minecolonies.api.colony.jobs.registry.IJobRegistry;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.factory.IFactoryController;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.resolver.IRequestResolverFactory;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.util.constant.TypeConstants;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Creates and serializes BridgedCraftingProductionResolver. The job entry is stored by registry key
 * in NBT and by registry id on the network.
 */
public final class BridgedCraftingProductionResolverFactory implements IRequestResolverFactory<BridgedCraftingProductionResolver>
{
    /**
     * Returned by getSerializationId, which is how the controller ties serialized resolver data to
     * this factory.
     */
    private static final short SERIALIZATION_ID = 31001;
    private static final String NBT_TOKEN = "Token";
    private static final String NBT_LOCATION = "Location";
    private static final String NBT_JOB = "Job";

    @NotNull
    @Override
    public TypeToken<? extends BridgedCraftingProductionResolver> getFactoryOutputType()
    {
        // The controller matches factories by these output and input types, so an ILocation input
        // can produce this resolver.
        return TypeToken.of(BridgedCraftingProductionResolver.class);
    }

    @NotNull
    @Override
    public TypeToken<? extends ILocation> getFactoryInputType()
    {
        return TypeConstants.ILOCATION;
    }

    @NotNull
    @Override
    public BridgedCraftingProductionResolver getNewInstance(@NotNull final IFactoryController controller,
        @NotNull final ILocation input,
        @NotNull final Object... context)
    {
        // context[0] must be the JobEntry. No other context entries are read.
        return new BridgedCraftingProductionResolver(input, controller.getNewInstance(TypeConstants.ITOKEN), (JobEntry) context[0]);
    }

    @NotNull
    @Override
    public CompoundTag serialize(@NotNull final IFactoryController controller, @NotNull final BridgedCraftingProductionResolver input)
    {
        final CompoundTag compound = new CompoundTag();
        compound.m_128365_(NBT_TOKEN, controller.serialize(input.getId()));
        compound.m_128365_(NBT_LOCATION, controller.serialize(input.getLocation()));
        // Written as the registry key string so deserialize can look it up through a
        // ResourceLocation.
        compound.m_128359_(NBT_JOB, IJobRegistry.getInstance().getKey(input.getJobEntry()).toString());
        return compound;
    }

    @NotNull
    @Override
    public BridgedCraftingProductionResolver deserialize(@NotNull final IFactoryController controller, @NotNull final CompoundTag nbt)
    {
        // Reads the same keys that serialize writes. Unlike the buffer form, key order does not
        // matter here.
        final IToken<?> token = controller.deserialize(nbt.m_128469_(NBT_TOKEN));
        final ILocation location = controller.deserialize(nbt.m_128469_(NBT_LOCATION));
        // The stored key string is parsed back into a ResourceLocation and looked up in the same
        // job registry that serialize used, so the restored resolver gets the registered JobEntry
        // instance.
        final JobEntry jobEntry = IJobRegistry.getInstance().getValue(new ResourceLocation(nbt.m_128461_(NBT_JOB)));
        return new BridgedCraftingProductionResolver(location, token, jobEntry);
    }

    @Override
    public void serialize(final IFactoryController controller, final BridgedCraftingProductionResolver object, final FriendlyByteBuf buffer)
    {
        controller.serialize(buffer, object.getId());
        controller.serialize(buffer, object.getLocation());
        // The buffer carries the compact registry id rather than the key string, so both ends must
        // hold the same job registry contents for the id to map back to the same entry.
        buffer.writeRegistryId(IMinecoloniesAPI.getInstance().getJobRegistry(), object.getJobEntry());
    }

    @Override
    public BridgedCraftingProductionResolver deserialize(final IFactoryController controller, final FriendlyByteBuf buffer) throws Throwable
    {
        // Must read in the order serialize writes: token, location, then job registry id.
        final IToken<?> token = controller.deserialize(buffer);
        final ILocation location = controller.deserialize(buffer);
        // readRegistryId reads back what writeRegistryId wrote without being handed the registry,
        // so it must come after the token and location have been consumed.
        final JobEntry jobEntry = buffer.readRegistryId();
        return new BridgedCraftingProductionResolver(location, token, jobEntry);
    }

    @Override
    public short getSerializationId()
    {
        return SERIALIZATION_ID;
    }
}
