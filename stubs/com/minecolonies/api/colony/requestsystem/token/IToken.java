// Stand-in for MineColonies' IToken: a unique id of a request or resolver.
package com.minecolonies.api.colony.requestsystem.token;

public interface IToken<T> {
    T getIdentifier();
}
