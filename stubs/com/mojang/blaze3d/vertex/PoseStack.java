// Stand-in for Minecraft 1.20.1's PoseStack: a stack of translate/scale transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> poses = new ArrayDeque<>();
    /**
     * Only translation and scale, unlike Minecraft's pose and normal matrices.
     */
    private float[] current = {0, 0, 0, 1, 1, 1};

    public void m_85836_() { poses.push(current.clone()); }

    public void m_85849_() { current = poses.pop(); }

    public void m_252880_(float x, float y, float z) {
        current[0] += x * current[3];
        current[1] += y * current[4];
        current[2] += z * current[5];
    }

    public void m_85841_(float x, float y, float z) {
        current[3] *= x;
        current[4] *= y;
        current[5] *= z;
    }
}
