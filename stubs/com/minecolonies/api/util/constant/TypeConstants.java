// Stand-in for MineColonies' TypeConstants: type tokens of tokens and locations.
package com.minecolonies.api.util.constant;

import com.google.common.reflect.TypeToken;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.token.IToken;

public final class TypeConstants {
    public static final TypeToken<IToken<?>> ITOKEN = new TypeToken<IToken<?>>() { };
    public static final TypeToken<ILocation> ILOCATION = TypeToken.of(ILocation.class);

    private TypeConstants() {
    }
}
