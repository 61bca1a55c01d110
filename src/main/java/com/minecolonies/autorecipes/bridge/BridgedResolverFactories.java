/*
 * Adds both bridged resolver factories to the standard factory controller once; synchronization
 * plus a flag turn later calls into no-ops.
 */
package com.minecolonies.autorecipes.bridge;

import com.minecolonies.api.colony.requestsystem.StandardFactoryController;

public final class BridgedResolverFactories
{
    /**
     * Set only after both registrations succeed, so if one throws the flag stays false and a later
     * call tries both again.
     */
    private static boolean registered;

    private BridgedResolverFactories()
    {
    }

    public static synchronized void register()
    {
        if (registered)
        {
            return;
        }

        StandardFactoryController.getInstance().registerNewFactory(new BridgedCraftingRequestResolverFactory());
        StandardFactoryController.getInstance().registerNewFactory(new BridgedCraftingProductionResolverFactory());
        registered = true;
    }
}
