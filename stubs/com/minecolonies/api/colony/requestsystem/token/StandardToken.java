// Stand-in for MineColonies' StandardToken: a UUID token, equal by its UUID.
package com.minecolonies.api.colony.requestsystem.token;

import java.util.UUID;

public record StandardToken(UUID getIdentifier) implements IToken<UUID> {
    @Override public String toString() { return getIdentifier.toString(); }
}
