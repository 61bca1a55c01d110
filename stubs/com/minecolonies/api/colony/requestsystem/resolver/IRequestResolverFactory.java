// Stand-in for MineColonies' IRequestResolverFactory: a factory of resolvers made from a location.
package com.minecolonies.api.colony.requestsystem.resolver;

import com.minecolonies.api.colony.requestsystem.factory.IFactory;
import com.minecolonies.api.colony.requestsystem.location.ILocation;

public interface IRequestResolverFactory<T extends IRequestResolver<?>> extends IFactory<ILocation, T> {
}
