// Stand-in for MineColonies' OptionalPredicate: a test that may have no opinion.
package com.minecolonies.api.util;

import java.util.Optional;

@FunctionalInterface
public interface OptionalPredicate<T> {
    Optional<Boolean> test(T value);
}
