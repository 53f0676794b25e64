package com.torrolor.saga.client.everglow;

import com.torrolor.saga.client.compat.DimensionSpecialEffects;

import net.minecraft.world.phys.Vec3;

/**
 * The Everglow's sky and fog: held at midnight, its light comes from what grows there, so the fog
 * keeps a deep violet tint instead of falling to black, and stays clear.
 */
public final class EverglowEffects extends DimensionSpecialEffects {
    public EverglowEffects() {
        super(Float.NaN, true, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // The glow's own colour at every brightness.
        return new Vec3(0.10, 0.06, 0.18);
    }

    @Override
    public boolean isFoggyAt(int x, int z) {
        return false;
    }
}
