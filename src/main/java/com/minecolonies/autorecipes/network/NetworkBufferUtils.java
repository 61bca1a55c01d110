package com.minecolonies.autorecipes.network;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Shared bounds checks for collection sizes decoded from network buffers.
 */
public final class NetworkBufferUtils {

    private NetworkBufferUtils() {
    }

    /**
     * Reads a collection size and rejects negative or oversized values before
     * a list of that size is allocated.
     *
     * @param buf the buffer positioned at the size field
     * @param max the maximum permitted number of elements
     * @param description human-readable label for the exception message
     * @return the validated size (in the range [0, max])
     * @throws IllegalArgumentException if the size is negative or exceeds max
     */
    public static int readBoundedSize(FriendlyByteBuf buf, int max, String description) {
        final int size = buf.readInt();
        // Bounds are inclusive. With max 256, a size of 256 passes, while 257 or -1 throws before
        // any list of that size is allocated.
        if (size < 0 || size > max) {
            throw new IllegalArgumentException(
                    "Invalid " + description + " size: " + size + " (max " + max + ")");
        }
        return size;
    }
}
