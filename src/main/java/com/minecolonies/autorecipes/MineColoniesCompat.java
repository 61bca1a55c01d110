/*
 * Resolves a colony's building manager through reflective no-argument calls. It returns null when
 * the colony is null or when neither call yields an IRegisteredStructureManager.
 */
package com.minecolonies.autorecipes;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;

import java.lang.reflect.Method;

/**
 * Looks up a colony's building manager by reflection, trying getServerBuildingManager() first
 * and then getBuildingManager(), so the rest of the mod doesn't depend on the accessor name.
 */
public final class MineColoniesCompat {
    private MineColoniesCompat() {}

    public static IRegisteredStructureManager getBuildingManager(IColony colony) {
        if (colony == null) {
            return null;
        }

        Object manager = invokeNoArg(colony, "getServerBuildingManager");
        if (manager instanceof IRegisteredStructureManager structureManager) {
            return structureManager;
        }

        // Reached when the first method is absent, throws, or returns something that is not a
        // manager. The warning below is logged on every call in which both lookups fail.
        Object legacyManager = invokeNoArg(colony, "getBuildingManager");
        if (legacyManager instanceof IRegisteredStructureManager legacyStructureManager) {
            return legacyStructureManager;
        }

        AutoRecipesMod.LOGGER.warn("[auto_recipes/compat] No compatible MineColonies building manager found on {}",
            colony.getClass().getName());
        return null;
    }

    private static Object invokeNoArg(Object target, String methodName) {
        try {
            // getMethod finds only public methods, inherited ones included. An exception thrown by
            // the accessor itself arrives wrapped in InvocationTargetException, so it is also
            // swallowed and yields null.
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
